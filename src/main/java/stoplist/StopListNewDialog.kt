package stoplist

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.Serializable
import ru.obterel.android.R

/** The dishes that the chosen place can't make now. */
class StopListNewDialog : BottomSheetDialogFragment() {

    class Stop(val id: Int, val name: String) : Serializable

    private var onDismissAction: (() -> Unit)? = null

    fun setOnDismissAction(action: () -> Unit) {
        onDismissAction = action
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissAction?.invoke()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_stop_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val items = view.requireViewById<LinearLayout>(R.id.stopItems)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (requireArguments().getSerializable(STOPS) as List<Stop>).forEach { stop ->
            items.addView(TextView(requireContext()).apply { text = stop.name; setPadding(0, 16, 0, 16) })
        }
        view.requireViewById<View>(R.id.btnOk).setOnClickListener { dismiss() }
    }

    companion object {
        private const val STOPS = "ru.goulash.losossir.STOP_LIST"

        fun newInstance(stops: List<Stop>, cancelable: Boolean) = StopListNewDialog().apply {
            arguments = Bundle().apply { putSerializable(STOPS, ArrayList(stops)) }
            isCancelable = cancelable
        }
    }
}

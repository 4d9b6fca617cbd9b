/*
 * Shows an action sheet that lists stop-list item names, one text row each, with an OK button that
 * dismisses it. The stops travel in the arguments as a serializable ArrayList of Stop, which is
 * why Stop implements Serializable.
 */
package stoplist

import dialogs.DismissActionSheet
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.Serializable
import ru.obterel.android.R

class StopListNewDialog : DismissActionSheet() {

    class Stop(val id: Int, val name: String) : Serializable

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
            // Copied into an ArrayList because putSerializable needs a Serializable, and a plain
            // List type does not declare itself as one.
            arguments = Bundle().apply { putSerializable(STOPS, ArrayList(stops)) }
            isCancelable = cancelable
        }
    }
}

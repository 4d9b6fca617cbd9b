/*
 * Shows an action sheet asking whether to update now or later. Either button posts the boolean
 * answer as a fragment result under REQUEST_KEY, with the answer stored under RESULT_KEY, and then
 * dismisses the sheet. A listener must be registered for REQUEST_KEY on the same fragment manager
 * to receive the answer.
 */
package update

import dialogs.DismissActionSheet
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import ru.obterel.android.R

class NewUpdateHomeDialog : DismissActionSheet() {

    /**
     * Returns the source string given at creation, or an empty string when it is absent;
     * requireArguments throws if the fragment has no arguments.
     */
    val source: String get() = requireArguments().getString(SOURCE).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_new_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<View>(R.id.btnUpdate).setOnClickListener { answer(true) }
        view.requireViewById<View>(R.id.btnLater).setOnClickListener { answer(false) }
    }

    private fun answer(wantUpdate: Boolean) {
        setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to wantUpdate))
        dismiss()
    }

    companion object {
        const val REQUEST_KEY = "NewUpdateHomeDialog.REQUEST_KEY"
        const val RESULT_KEY = "NewUpdateHomeDialog.RESULT_KEY"
        private const val SOURCE = "NewUpdateHomeDialog.SOURCE"

        fun newInstance(source: String) = NewUpdateHomeDialog().apply {
            arguments = bundleOf(SOURCE to source)
        }
    }
}

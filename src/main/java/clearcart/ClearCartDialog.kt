/*
 * Shows a yes/no bottom sheet and reports the choice to whoever listens on the fragment result
 * API. The yes button posts true and the no button posts false under the same request and bundle
 * keys, then each closes the sheet.
 */
package clearcart

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import databinding.DialogClearCartBinding
import ru.obterel.android.R

class ClearCartDialog : BaseBottomSheet() {

    override fun getLayoutRes(): Int? = R.layout.dialog_clear_cart

    /**
     * Bound from the layout given by getLayoutRes, so it is only used after the view exists, in
     * onViewCreated.
     */
    private val binding by viewBinding(DialogClearCartBinding::bind)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            btnYes.setOnClickListener(::onConfirmClick)
            btnNo.setOnClickListener(::onCancelClick)
        }
    }

    private fun onConfirmClick(view: View) {
        setFragmentResult(
            "ru.goulash.losossir.request_key",
            bundleOf("result_key" to true)
        )
        // The result is set before closing so the listener gets the answer along with the
        // dismissal.
        dismiss()
    }

    private fun onCancelClick(view: View) {
        setFragmentResult(
            "ru.goulash.losossir.request_key",
            bundleOf("result_key" to false)
        )
        dismiss()
    }

    companion object {
        /**
         * Takes no arguments, so the sheet needs no saved arguments to rebuild itself.
         */
        fun newInstance(): ClearCartDialog = ClearCartDialog()
    }
}

/*
 * Bottom sheet with two buttons that sends the user's choice back to the caller through the
 * Fragment Result API under REQUEST_KEY. One button posts true and the other posts false, as a
 * Boolean under RESULT_KEY, and then the sheet closes.
 */
package app.dialog

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogSelectAddressBinding

class SelectAddressDialog : BaseBottomSheet() {

    companion object {
        const val REQUEST_KEY = "ru.goulash.losossir.SelectAddressDialog.request_key"
        const val RESULT_KEY = "result_key"

        fun newInstance() = SelectAddressDialog()
    }

    private val binding by viewBinding(DialogSelectAddressBinding::bind)

    override fun getLayoutRes() = R.layout.dialog_select_address

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Closing the sheet by swipe or back press posts no result, so listeners must treat that
        // silence as no choice.
        binding.bApplyAddress.setOnClickListener {
            setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to true))
            dismiss()
        }
        binding.bCancelAddress.setOnClickListener {
            setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to false))
            dismiss()
        }
    }
}

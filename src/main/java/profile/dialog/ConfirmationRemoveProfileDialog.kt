/*
 * Bottom sheet asking the user to confirm profile removal. Each of the two buttons posts a
 * fragment result under REQUEST_KEY holding the Boolean CONFIRM, true for confirm and false for
 * cancel, and then dismisses the sheet. The caller registers a listener for REQUEST_KEY and reads
 * CONFIRM from the bundle.
 */
package profile.dialog

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogConfirmationRemoveProfileBinding

class ConfirmationRemoveProfileDialog : BaseBottomSheet() {

    private val binding by viewBinding(DialogConfirmationRemoveProfileBinding::bind)

    private fun bindListeners() {
        binding.confirm.setOnClickListener(::onConfirmClick)
        binding.cancel.setOnClickListener(::onCancelClick)
    }

    private fun onConfirmClick(v: View) {
        // The result is set before dismiss so it is queued while the sheet is still attached to
        // its fragment manager.
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(CONFIRM to true)
        )
        dismiss()
    }

    private fun onCancelClick(v: View) {
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(CONFIRM to false)
        )
        dismiss()
    }

    override fun getLayoutRes() = R.layout.dialog_confirmation_remove_profile

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are bound after super.onViewCreated, once the view that the binding reads from
        // exists.
        bindListeners()
    }

    companion object {
        /**
         * Public so the listening fragment can register for this key and read CONFIRM from the
         * result bundle.
         */
        const val REQUEST_KEY = "ru.goulash.losossir.ConfirmationRemoveProfileDialog.REQUEST_KEY"
        const val CONFIRM = "ru.goulash.losossir.ConfirmationRemoveProfileDialog.CONFIRM"
    }
}

/*
 * Shows a confirmation sheet for removing an address and reports the user's choice through the
 * fragment result API under a single request key. Confirm sends true and cancel sends false under
 * the same result key, and both then dismiss the sheet. The header's close icon dismisses without
 * sending anything. The listeners are attached in onViewCreated, once the bound views exist.
 */
package addressdialog

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import databinding.DialogRemoveAddressBinding
import ru.obterel.android.R

internal class RemoveAddressDialog : BaseBottomSheet() {

	override fun getLayoutRes() = R.layout.dialog_remove_address

	private val binding by viewBinding(DialogRemoveAddressBinding::bind)

	private fun bindListeners() = with(binding) {
		btnConfirm.setOnClickListener(::onConfirmClick)
		btnCancel.setOnClickListener(::onCancelClick)
		header.onCloseIconClick(::onCloseClick)
	}

	private fun onConfirmClick(view: View) {
		setFragmentResult(
			"ru.goulash.losossir.remove_address.request_key",
			bundleOf("ru.goulash.losossir.remove_address.result_key" to true)
		)
		dismiss()
	}

	private fun onCancelClick(view: View) {
		setFragmentResult(
			"ru.goulash.losossir.remove_address.request_key",
			bundleOf("ru.goulash.losossir.remove_address.result_key" to false)
		)
		dismiss()
	}

	/**
	 * Unlike cancel, this path sets no fragment result, so a listener on the request key receives
	 * nothing rather than false.
	 */
	private fun onCloseClick(view: View) {
		dismiss()
	}

	companion object {

		fun newInstance(): RemoveAddressDialog {
			return RemoveAddressDialog()
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		bindListeners()
	}
}

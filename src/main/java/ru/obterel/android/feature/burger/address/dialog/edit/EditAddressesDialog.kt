/*
 * Edits one saved Address passed in through the arguments bundle: setupForm fills the form, and
 * every text change or private-house toggle is pushed straight into EditAddressesPresenter. Save
 * calls presenter.save, and outcomes come back through the EditAddressesView callbacks showError,
 * onAddressSaved and onAddressRemoved. Delete first opens RemoveAddressDialog in the child
 * fragment manager, and only a confirmed result calls removeAddress. Both endings post a boolean
 * under RESULT_KEY to the parent fragment manager, true for removal and false for save, then
 * dismiss.
 */
package ru.obterel.android.feature.burger.address.dialog.edit

import addressdialog.RemoveAddressDialog
import databinding.DialogEditAddressesBinding
import databinding.EditAddressFormBinding as EditAddressesFormBinding
import di.ActivityComponent
import extensions.hide
import extensions.show
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import androidx.fragment.app.setFragmentResult
import app.base.BaseDialogFragment
import base.viewBinding
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import javax.inject.Inject
import model.Address
import ru.obterel.android.R

class EditAddressesDialog : BaseDialogFragment(), EditAddressesView {

    @Inject
    @InjectPresenter
    lateinit var presenter: EditAddressesPresenter

    private val binding: DialogEditAddressesBinding by viewBinding(
        DialogEditAddressesBinding::bind
    )

    override val themeResId: Int = 0

    private fun onCheckedChanged(
        form: EditAddressesFormBinding,
        buttonView: CompoundButton?,
        isChecked: Boolean
    ) {
        // The flag goes to the presenter first; the flat, entrance and floor fields are hidden
        // while it is set.
        presenter.setPrivateHouse(isChecked)
        val afterCheckedChanged = {
            form.apply {
                editAddressEntranceTil.hide()
                editAddressFloorTil.hide()
                editAddressFlatTil.hide()
            }
        }
        val afterUnCheckedChanged = {
            form.apply {
                editAddressEntranceTil.show()
                editAddressFloorTil.show()
                editAddressFlatTil.show()
                // The flat text listener fires only on edits, so the field's current text is
                // re-sent to keep the presenter in step with what reappears.
                presenter.setFlat(editAddressFlatTil.text.toString())
            }
        }
        if (isChecked)
            afterCheckedChanged()
        else
            afterUnCheckedChanged()
    }

    private fun handleDelete(view: View) {
        showRemoveDialog()
    }

    private fun handleSave(view: View) {
        presenter.save()
    }

    private fun onRemoveConfirmed(requestKey: String, result: Bundle) {
        // A result without this key reads as false, so it removes nothing.
        val isConfirmed = result.getBoolean(REMOVE_ADDRESS_RESULT_KEY)
        if (isConfirmed) {
            presenter.removeAddress()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireComponent(ActivityComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupForm()
    }

    override fun getLayoutRes(): Int? = R.layout.dialog_edit_addresses

    @ProvidePresenter
    fun providePresenter(): EditAddressesPresenter {
        // Hands the presenter the Address from the arguments; as? yields null when the entry is
        // absent or not an Address.
        presenter.setAddress(arguments?.get(EDITABLE_ITEM_KEY) as? Address)
        return presenter
    }

    private fun setupForm() {
        binding.editAddressForm.apply {
            // Without an Address the rest of setup is skipped, so the fields stay empty and
            // neither button gets a click listener.
            val address = arguments?.get(EDITABLE_ITEM_KEY) as? Address ?: return
            // The initial state is set before the listener is attached, so loading the form does
            // not call onCheckedChanged or the presenter.
            deliveryToPrivateHouse.isChecked = address.isPrivateHouse
            deliveryToPrivateHouse.setOnCheckedChangeListener { buttonView, isChecked -> onCheckedChanged(this, buttonView, isChecked) }
            editAddressTil.setText(address.address)
            editAddressTil.isEnabled = false
            // Name and flat hints get the colored asterisk from STAR, rendered through HtmlCompat;
            // these are the two fields showError can mark.
            editAddressNameTil.hint = HtmlCompat.fromHtml(getString(R.string.address_name) + STAR, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Each field is filled before its text listener is attached, so prefilled values are
            // not echoed back to the presenter.
            editAddressNameTil.setText(address.name)
            editAddressNameTil.setOnTextChangedListener { text, _, _, _ -> presenter.setName(text.toString()) }

            editAddressFlatTil.hint = HtmlCompat.fromHtml(getString(R.string.address_flat) + STAR, HtmlCompat.FROM_HTML_MODE_LEGACY)
            // "ч/д" marks a private house and is not shown as a flat
            if (address.flat != "ч/д")
                editAddressFlatTil.setText(address.flat)
            editAddressFlatTil.setOnTextChangedListener { text, _, _, _ -> presenter.setFlat(text.toString()) }

            editAddressEntranceTil.setText(address.entrance)
            editAddressEntranceTil.setOnTextChangedListener { text, _, _, _ -> presenter.setEntrance(text.toString()) }

            editAddressFloorTil.setText(address.floor)
            editAddressFloorTil.setOnTextChangedListener { text, _, _, _ -> presenter.setFloor(text.toString()) }

            editAddressCommentTil.setText(address.comment)
            editAddressCommentTil.setOnTextChangedListener { text, _, _, _ -> presenter.setComment(text.toString()) }

            binding.saveButton.setOnClickListener { handleSave(it) }

            // Mirrors the checked branch of onCheckedChanged for the initial state, since that
            // listener did not run for the prefilled flag.
            if (address.isPrivateHouse) {
                editAddressEntranceTil.hide()
                editAddressFloorTil.hide()
                editAddressFlatTil.hide()
            }
            binding.deleteButton.setOnClickListener { handleDelete(it) }
        }
    }

    override fun showError(error: AddressValidationError) {
        // Only InvalidFlat and NameError mark a field; any other error value leaves the form
        // unchanged.
        if (error == AddressValidationError.InvalidFlat) binding.editAddressForm.editAddressFlatTil.setErrorState(true)
        else if (error == AddressValidationError.NameError) binding.editAddressForm.editAddressNameTil.setErrorState(true)
    }

    private fun showRemoveDialog() {
        val dialog = RemoveAddressDialog.newInstance()
        childFragmentManager.setFragmentResultListener(REMOVE_ADDRESS_REQUEST_KEY, this) { requestKey, result ->
            onRemoveConfirmed(requestKey, result)
        }
        dialog.show(childFragmentManager, REMOVE_ADDRESS_TAG)
    }

    override fun onAddressSaved() {
        // Goes to this dialog's parent manager, which is the list fragment's childFragmentManager;
        // false there makes the list reload.
        setFragmentResult(EDIT_ADDRESSES_REQUEST_KEY, bundleOf(RESULT_KEY to false))
        dismiss()
    }

    override fun onAddressRemoved() {
        setFragmentResult(EDIT_ADDRESSES_REQUEST_KEY, bundleOf(RESULT_KEY to true))
        dismiss()
    }

    companion object Factory {

        /**
         * The Address is kept in arguments so it survives recreation and is read back by
         * providePresenter and setupForm.
         */
        fun newInstance(item: Address) =
            EditAddressesDialog()
                .apply {
                    arguments = bundleOf(
                        EDITABLE_ITEM_KEY to item
                    )
                }

        /**
         * Must match the key SavedAddressesRedesignFragment listens on for this dialog's result.
         */
        private const val EDIT_ADDRESSES_REQUEST_KEY =
            "ru.goulash.losossir.edit_address.request_key"
        const val RESULT_KEY = "ru.goulash.losossir.edit_address.result_key"
        private const val REMOVE_ADDRESS_REQUEST_KEY =
            "ru.goulash.losossir.remove_address.request_key"
        private const val REMOVE_ADDRESS_RESULT_KEY =
            "ru.goulash.losossir.remove_address.result_key"
        private const val REMOVE_ADDRESS_TAG =
            "RemoveAddressDialog"
        private const val EDITABLE_ITEM_KEY =
            "ru.goulash.losossir.ADDRESSES"
        private const val STAR = "<font color=#FF8795>*</font>"
    }
}

/*
 * Shows a delivery address passed in the fragment arguments and lets the user adjust flat,
 * intercom, entrance, floor, comment and the private-house flag. The same Address reaches two
 * places: providePresenter hands it to the presenter, and populateForm fills the form from it once
 * the view exists. Text edits and the switch are forwarded to the presenter as they happen, while
 * taps only log analytics events. The presenter answers through the view callbacks to clear
 * fields, show the title, apply a locale, report an error or dismiss.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.address

import android.widget.Toast
import android.os.Bundle
import android.view.View
import analytics.AnalyticsEvent
import app.base.BaseDialogFragment
import databinding.DialogAddressesConfirmationBinding
import databinding.EditAddressFormBinding
import di.CheckoutComponent
import androidx.core.os.bundleOf
import javax.inject.Inject
import locale.AppLocale
import model.Address
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.AddressesConfirmationView
import ru.obterel.android.R
import ru.obterel.android.feature.burger.address.dialog.edit.AddressValidationError
import notification.Messenger
import extensions.gone
import extensions.visible
import base.viewBinding

class AddressesConfirmationDialog :
    BaseDialogFragment(),
    AddressesConfirmationView {
    companion object {
        /**
         * The bundle key written here is read back in populateForm and providePresenter, so all
         * three strings must match. bundleOf throws for value types it cannot store, so Address
         * has to be Parcelable or Serializable.
         */
        fun newInstance(address: Address): AddressesConfirmationDialog {
            return AddressesConfirmationDialog().apply {
                arguments =
                    bundleOf("ru.goulash.losossir.addresses_confirmation_dialog.extra_addresses" to address)
            }
        }
    }

    /**
     * Filled by Dagger in onCreate. providePresenter returns this injected instance, so Moxy does
     * not construct its own.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: AddressesConfirmationPresenter

    /**
     * Usable only while the view exists, which is why populateForm runs from onViewCreated and not
     * earlier.
     */
    private val binding by viewBinding(DialogAddressesConfirmationBinding::bind)
    private fun populateForm() {
        // When the argument is missing or not an Address, the method returns at once. The form
        // stays empty and no listeners are attached, not even the edit button's.
        val address = arguments?.get("ru.goulash.losossir.addresses_confirmation_dialog.extra_addresses") as? Address
            ?: return
        val bindingAddress = binding.addressForm
        // Street and name fields are hidden because this dialog edits only the apartment details
        // and the comment.
        bindingAddress.editAddressTil.gone()
        bindingAddress.editAddressNameTil.gone()

        bindingAddress.deliveryToPrivateHouse.apply {
            isChecked = address.isPrivateHouse
            // The listener is attached after isChecked is set, so the initial value is not
            // reported to the presenter. The matching visibility is handled further down instead.
            setOnCheckedChangeListener { _, isChecked -> onPrivateHouseToggled(bindingAddress, isChecked) }
            setOnClickListener { onPrivateHouseClick(it) }
        }

        bindingAddress.editAddressFlatTil.apply {
            // "ч/д" marks a private house, not a real flat number
            if(address.flat!="ч/д"){
                setText(address.flat)
            }
            // Attached after setText, so prefilling the field from the address is not sent back as
            // a user edit.
            setOnTextChangedListener { text, _, _, _ ->
                presenter.onFlatChanged(text.toString())
            }
            setOnClickListener { onFlatClick(it) }
        }

        bindingAddress.editAddressIntercomTil.apply {
            setText(address.intercom)
            setOnTextChangedListener { text, _, _, _ ->
                presenter.onIntercomChanged(text.toString())
            }
            setOnClickListener { onIntercomClick(it) }
        }

        bindingAddress.editAddressEntranceTil.apply {
            setText(address.entrance)
            setOnTextChangedListener { text, _, _, _ ->
                presenter.onEntranceChanged(text.toString())
            }
            setOnClickListener { onEntranceClick(it) }
        }

        bindingAddress.editAddressFloorTil.apply {
            setText(address.floor)
            setOnTextChangedListener { text, _, _, _ ->
                presenter.onFloorChanged(text.toString())
            }
            setOnClickListener { onFloorClick(it) }
        }

        bindingAddress.editAddressCommentTil.apply {
            setText(address.comment)
            setOnTextChangedListener { text, _, _, _ ->
                presenter.onCommentChanged(text.toString())
            }
            setOnClickListener { onCommentClick(it) }
        }

        binding.editButton.apply {
            setOnClickListener { onEditInfoClick(it) }
        }

        // Repeats what onPrivateHouseToggled(true) would do. It is needed because setting
        // isChecked above ran before the toggle listener existed.
        if (address.isPrivateHouse) { // Is house private
            bindingAddress.editAddressEntranceTil.gone()
            bindingAddress.editAddressFloorTil.gone()
            bindingAddress.editAddressIntercomTil.gone()
            bindingAddress.editAddressFlatTil.gone()
        }

        binding.title.apply {
            text = address.title
            setOnClickListener { onEmptyClick(it) }
        }

        binding.subtitle.apply {
            text = address.subtitle
        }
    }

    private fun onFloorClick(view: View) {
        analytics.logEvent(AnalyticsEvent.INPUT_FLOOR)
    }

    private fun onCommentClick(view: View) {
        analytics.logEvent(AnalyticsEvent.INPUT_COMMENT_ADDRESS)
    }

    private fun onEditInfoClick(view: View) {
        analytics.logEvent(AnalyticsEvent.EDIT_ADDRESS_INFO)
        presenter.onEditAddressClick()
    }

    /**
     * The presenter hears the new flag first; then checked hides the four apartment fields and
     * unchecked shows them again. Hidden fields keep whatever text they held.
     */
    private fun onPrivateHouseToggled(bindingAddress: EditAddressFormBinding, isChecked: Boolean) {
        presenter.onPrivateHouseChanged(isChecked)
        if (isChecked) {
            with(bindingAddress) {
                editAddressEntranceTil.gone()
                editAddressFloorTil.gone()
                editAddressFlatTil.gone()
                editAddressIntercomTil.gone()
            }
        } else {
            with(bindingAddress) {
                editAddressEntranceTil.visible()
                editAddressFloorTil.visible()
                editAddressFlatTil.visible()
                editAddressIntercomTil.visible()
            }
        }
    }

    private fun onPrivateHouseClick(view: View) {
        analytics.logEvent(AnalyticsEvent.SWITCH_PRIVATE_HOUSE)
    }

    private fun onFlatClick(view: View) {
        analytics.logEvent(AnalyticsEvent.INPUT_FLAT)
    }

    private fun onIntercomClick(view: View) {
        analytics.logEvent(AnalyticsEvent.INPUT_INTERCOM)
    }

    private fun onEntranceClick(view: View) {
        analytics.logEvent(AnalyticsEvent.INPUT_ENTRANCE)
    }

    private fun onEmptyClick(view: View) {
    }

    @ProvidePresenter
    fun providePresenter(): AddressesConfirmationPresenter {
        // The address, possibly null if the argument is missing, is set on the injected presenter
        // before it is handed back to Moxy.
        return presenter.apply {
            setAddress(arguments?.get("ru.goulash.losossir.addresses_confirmation_dialog.extra_addresses") as? Address)
        }
    }

    override fun clearFields() {
        val bindingAddress = binding.addressForm
        // Only the four apartment fields are cleared. The comment and the private-house switch
        // keep their current values.
        bindingAddress.editAddressIntercomTil.setText("")
        bindingAddress.editAddressFlatTil.setText("")
        bindingAddress.editAddressEntranceTil.setText("")
        bindingAddress.editAddressFloorTil.setText("")
    }

    override fun showAddress(address: Address) {
        binding.apply {
            title.text = address.title
            // A null or empty subtitle hides the view rather than showing blank text. For example,
            // an Address with subtitle "" ends up with only the title visible.
            if (!address.subtitle.isNullOrEmpty()) {
                subtitle.text = address.subtitle
            } else {
                subtitle.gone()
            }
        }
    }

    override fun closeDialog() {
        dismiss()
    }

    override fun applyLocale(locale: AppLocale) {
        val bindingAddress = binding.addressForm
        // Only the AE locale changes anything here. It hides the switch, its label and all four
        // apartment fields, so the user can edit only the comment. Other locales leave visibility
        // as populateForm set it.
        if (locale == AppLocale.AE) {
            bindingAddress.deliveryToPrivateHouse.gone()
            bindingAddress.textView.gone()

            bindingAddress.editAddressFlatTil.gone()
            bindingAddress.editAddressIntercomTil.gone()
            bindingAddress.editAddressEntranceTil.gone()
            bindingAddress.editAddressFloorTil.gone()
        }
    }

    override fun getLayoutRes() = R.layout.dialog_addresses_confirmation

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection must come before super.onCreate so the presenter field is set before the base
        // class can call providePresenter.
        getComponent(CheckoutComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from the background, not just the first
        // display.
        presenter.onViewResumed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        populateForm()
    }

    override fun showError(error: AddressValidationError) {
        // Only InvalidFlat gets a toast and an error state on the flat field. Every other
        // validation error is ignored here.
        when (error) {
            AddressValidationError.InvalidFlat -> {
                Messenger.showMessage(this, R.string.address_flat_error, Toast.LENGTH_SHORT)
                binding.addressForm.editAddressFlatTil.setErrorState(true)
            }
            else -> Unit
        }
    }
}

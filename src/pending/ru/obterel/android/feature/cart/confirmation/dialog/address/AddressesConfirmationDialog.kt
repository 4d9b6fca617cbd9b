package ru.obterel.android.feature.cart.confirmation.dialog.address

import androidx.fragment.app.DialogFragment
import model.Address

class AddressesConfirmationDialog : DialogFragment() {
    companion object {
        fun newInstance(address: Address) = AddressesConfirmationDialog()
    }
}

package ru.obterel.android.feature.cart.delivery.dialog.additional

import androidx.fragment.app.DialogFragment

class CartAdditionalDialog : DialogFragment() {
    companion object {
        fun newInstance(isForced: Boolean) = CartAdditionalDialog()
    }
}

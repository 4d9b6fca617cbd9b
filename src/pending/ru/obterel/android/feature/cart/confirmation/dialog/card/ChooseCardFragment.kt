package ru.obterel.android.feature.cart.confirmation.dialog.card

import androidx.fragment.app.DialogFragment

class ChooseCardFragment : DialogFragment() {
    companion object Factory {
        fun newInstance(publicKey: String, gateway: String) = ChooseCardFragment()
    }
}

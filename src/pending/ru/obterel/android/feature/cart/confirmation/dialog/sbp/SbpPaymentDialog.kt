package ru.obterel.android.feature.cart.confirmation.dialog.sbp

import androidx.fragment.app.DialogFragment

class SbpPaymentDialog : DialogFragment() {
    companion object {
        fun newInstance(url: String, qrUrl: String, bankPackageName: String) = SbpPaymentDialog()
    }
}

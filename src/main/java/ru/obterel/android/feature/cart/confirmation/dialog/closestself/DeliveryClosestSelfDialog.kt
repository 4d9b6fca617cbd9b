/*
 * Plain alert dialog that shows the delivery_closest_self message with a single OK button. The
 * button has no listener, so it only dismisses the dialog; newInstance takes no arguments.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.closestself

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R

class DeliveryClosestSelfDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.delivery_closest_self)
        .setPositiveButton(android.R.string.ok, null)
        .create()

    companion object {
        fun newInstance() = DeliveryClosestSelfDialog()
    }
}

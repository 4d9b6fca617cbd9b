/*
 * Dialog for choosing how many bonuses to spend. It is built from a serializable Model of balance,
 * available and already-spent amounts, passed in the arguments. Apply publishes the entered number
 * as a fragment result under REQUEST_KEY, keyed by CHOSEN_BONUSES. Cancel publishes nothing.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.partial

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import java.io.Serializable
import ru.obterel.android.R

class PartialPaymentDialog : DialogFragment() {

    data class Model(val balance: Int, val available: Int, val spent: Int) : Serializable

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val model = requireArguments().getSerializable(ARG_MODEL) as Model
        val input = EditText(requireContext()).apply {
            // A fixed view id lets the framework save and restore the typed text when the dialog
            // is recreated.
            id = android.R.id.edit
            inputType = InputType.TYPE_CLASS_NUMBER
            // Prefills with the spent amount if it is positive, otherwise with the available
            // amount; for example spent 0 and available 150 show 150.
            setText((if (model.spent > 0) model.spent else model.available).toString())
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.partial_bonuses_title)
            .setMessage(getString(R.string.partial_payment_message, model.available, model.balance))
            .setView(input)
            .setPositiveButton(R.string.promocode_apply) { _, _ ->
                setFragmentResult(REQUEST_KEY, bundleOf(CHOSEN_BONUSES to (input.text.toString().toIntOrNull() ?: 0)))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val ARG_MODEL = "PartialPaymentDialog.MODEL"
        const val REQUEST_KEY = "PartialPaymentDialog.REQUEST_KEY"
        const val CHOSEN_BONUSES = "PartialPaymentDialog.CHOSEN_BONUSES"

        fun newInstance(model: Model) = PartialPaymentDialog().apply { arguments = bundleOf(ARG_MODEL to model) }
    }
}

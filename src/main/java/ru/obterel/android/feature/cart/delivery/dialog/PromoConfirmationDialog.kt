/*
 * Dialog asking whether to replace a promo, with the new and the previous promo ids in its
 * arguments. Either button publishes a fragment result under one request key, holding the
 * confirmation flag and both ids. The listener therefore learns both the answer and which promos
 * it concerns.
 */
package ru.obterel.android.feature.cart.delivery.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import ru.obterel.android.R

class PromoConfirmationDialog : DialogFragment() {

    /**
     * Dismissing without a button, for example with back or a tap outside, sends no result.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.promo_confirmation_message)
        .setPositiveButton(R.string.promo_confirmation_replace) { _, _ -> answer(true) }
        .setNegativeButton(android.R.string.cancel) { _, _ -> answer(false) }
        .create()

    /**
     * getInt reads a missing id as 0; newInstance always sets both ids.
     */
    private fun answer(isConfirmed: Boolean) = setFragmentResult(
        "promo_confirmation_dialog.request_key", bundleOf(
            "promo_confirmation_dialog.result_key" to isConfirmed,
            "promo_confirmation_dialog.result_key_promo" to requireArguments().getInt(ARG_NEW_PROMO),
            "promo_confirmation_dialog.result_key_remove" to requireArguments().getInt(ARG_PREVIOUS_PROMO)
        )
    )

    companion object {
        private const val ARG_NEW_PROMO = "promo_confirmation_dialog.new_promo"
        private const val ARG_PREVIOUS_PROMO = "promo_confirmation_dialog.previous_promo"

        fun newInstance(newPromoId: Int, previousPromoId: Int) = PromoConfirmationDialog().apply {
            arguments = bundleOf(ARG_NEW_PROMO to newPromoId, ARG_PREVIOUS_PROMO to previousPromoId)
        }
    }
}

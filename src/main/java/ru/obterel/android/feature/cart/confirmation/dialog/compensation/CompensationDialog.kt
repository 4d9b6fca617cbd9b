/*
 * Choice dialog that lists the compensation options from the parent CartConfirmationFragment's
 * presenter, each formatted with its title and amount. Tapping an option hands it back to that
 * presenter.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.compensation

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import ru.obterel.android.R
import ru.obterel.android.feature.cart.confirmation.CartConfirmationFragment

class CompensationDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Must be shown as a child of CartConfirmationFragment, or the cast throws.
        val presenter = (requireParentFragment() as CartConfirmationFragment).presenter
        val items = presenter.compensations()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.compensation_hint)
            .setItems(items.map { getString(R.string.compensation_text, it.title, it.amount) }.toTypedArray()) { _, i ->
                presenter.onCompensationChosen(items[i])
            }
            .create()
    }
}

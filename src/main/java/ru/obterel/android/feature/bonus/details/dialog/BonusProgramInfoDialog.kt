/*
 * Dialog listing each bonus program level followed by the payment percent line, built from
 * fragment arguments so it can be rebuilt after recreation.
 */
package ru.obterel.android.feature.bonus.details.dialog

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import domain.BonusProgram
import ru.obterel.android.R

class BonusProgramInfoDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): AlertDialog {
        val arguments = requireArguments()
        // Each status becomes one formatted line, the percent line is appended last, and all are
        // joined by newlines.
        val levels = (arguments.getSerializable("program") as BonusProgram).statuses.map { getString(R.string.bonus_level_format, it.number, it.cashback) }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.bonus_program_title)
            .setMessage((levels + getString(R.string.payment_percent_format, arguments.getInt("percent"), "\u20bd")).joinToString("\n"))
            .create()
    }

    companion object {
        /**
         * The program goes in as a Serializable argument and is cast back in onCreateDialog.
         */
        fun newInstance(program: BonusProgram, paymentPercent: Int) =
            BonusProgramInfoDialog().apply { arguments = bundleOf("program" to program, "percent" to paymentPercent) }
    }
}

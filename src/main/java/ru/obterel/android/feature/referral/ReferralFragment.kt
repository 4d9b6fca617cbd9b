/*
 * Shows a referral code taken from the arguments and lets the user share it as plain text.
 * newInstance stores the code. onViewCreated displays it, sends toolbar taps to the activity's
 * back dispatcher, and on Share opens a chooser with referral_message filled in with the code.
 */
package ru.obterel.android.feature.referral

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import ru.obterel.android.R

class ReferralFragment : Fragment(R.layout.fragment_referral) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If the argument is missing, the code is an empty string.
        val code = requireArguments().getString(CODE).orEmpty()
        view.requireViewById<View>(R.id.toolbar).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        view.requireViewById<TextView>(R.id.code).text = code
        view.requireViewById<View>(R.id.share).setOnClickListener {
            val text = getString(R.string.referral_message, code)
            // createChooser always shows the system chooser, here with no title because the title
            // is null.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
        }
    }

    companion object {
        private const val CODE = "ReferralFragment.CODE"

        fun newInstance(code: String) = ReferralFragment().apply { arguments = bundleOf(CODE to code) }
    }
}

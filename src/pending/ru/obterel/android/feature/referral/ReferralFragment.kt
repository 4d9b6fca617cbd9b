package ru.obterel.android.feature.referral

import androidx.fragment.app.Fragment

class ReferralFragment : Fragment() {
    companion object {
        fun newInstance(code: String) = ReferralFragment()
    }
}

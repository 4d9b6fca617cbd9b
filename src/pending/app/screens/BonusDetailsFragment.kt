package app.screens

import androidx.fragment.app.Fragment

class BonusDetailsFragment : Fragment() {
    companion object {
        fun newInstance(isAfterRegistration: Boolean) = BonusDetailsFragment()
    }
}

package app.login

import androidx.fragment.app.Fragment

class LoginFlowFragment : Fragment() {
    companion object {
        fun newInstance(screen: String, showNavBar: Boolean, canSkip: Boolean, sourceScreen: String) = LoginFlowFragment()
    }
}

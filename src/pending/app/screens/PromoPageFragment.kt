package app.screens

import androidx.fragment.app.Fragment

class PromoPageFragment : Fragment() {
    companion object {
        fun newInstance(pageId: Int?, pageIdArray: IntArray?) = PromoPageFragment()
    }
}

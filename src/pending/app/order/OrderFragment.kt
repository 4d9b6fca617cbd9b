package app.order

import androidx.fragment.app.Fragment

class OrderFragment : Fragment() {
    companion object {
        fun newInstance(orderNumber: String) = OrderFragment()
    }
}

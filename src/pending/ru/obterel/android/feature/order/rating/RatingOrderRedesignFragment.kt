package ru.obterel.android.feature.order.rating

import androidx.fragment.app.DialogFragment

class RatingOrderRedesignFragment : DialogFragment() {
    companion object {
        fun newInstance(orderId: Int) = RatingOrderRedesignFragment()
        fun newInstance(orderId: Int, rating: Float) = RatingOrderRedesignFragment()
    }
}

package ru.obterel.android.feature.cart.delivery.dialog.promoevent

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

class BonusesAndPromocodesFragment : Fragment() {
    companion object {
        fun setLoadingListener(manager: FragmentManager, lifecycleOwner: LifecycleOwner, onLoading: (Boolean) -> Unit) = Unit
        fun setOverlappingListener(manager: FragmentManager, lifecycleOwner: LifecycleOwner, onOverlapping: (Int) -> Unit) = Unit
        fun newInstance(viewType: ViewType) = BonusesAndPromocodesFragment()
    }

    enum class ViewType { XOR_BONUSES_AND_PROMOEVENTS, ONLY_BONUSES, ONLY_PROMOEVENTS }
}

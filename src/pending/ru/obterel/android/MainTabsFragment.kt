package ru.obterel.android

import android.os.Bundle
import androidx.fragment.app.Fragment
import ru.obterel.android.MainActivity.DeepLinkAction

class MainTabsFragment : Fragment() {
    companion object {
        fun newInstance(
            navigation: DeepLinkAction?, orderId: Int?, categoryId: Int?, productId: Int?, feedbackBundle: Bundle?, isNewOrder: Boolean
        ) = MainTabsFragment()
    }
}

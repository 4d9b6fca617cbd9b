package ru.obterel.android

import android.os.Bundle
import com.github.terrakok.cicerone.androidx.FragmentScreen
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.feature.launch.LaunchFragment

/** The app's screens. */
object AppRouter {

    fun launchScreen(deepLink: Bundle) = FragmentScreen { LaunchFragment.newInstance(deepLink) }

    fun mainScreen(
        navigation: DeepLinkAction? = null,
        orderId: Int? = null,
        categoryId: Int? = null,
        productId: Int? = null,
        feedbackBundle: Bundle? = null,
        isNewOrder: Boolean = false
    ) = FragmentScreen { MainTabsFragment.newInstance(navigation, orderId, categoryId, productId, feedbackBundle, isNewOrder) }

    fun mainScreen(isNewOrder: Boolean) = mainScreen(null, isNewOrder = isNewOrder)
}

package ru.obterel.android

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.github.terrakok.cicerone.BackTo
import com.github.terrakok.cicerone.Replace
import com.github.terrakok.cicerone.Router
import com.github.terrakok.cicerone.Screen
import com.github.terrakok.cicerone.androidx.AppNavigator

class MainTabsNavigator(
    private val parentRouter: Router,
    activity: FragmentActivity,
    fragmentManager: FragmentManager
) : AppNavigator(activity, R.id.main_container, fragmentManager) {

    override fun activityBack() = parentRouter.exit()

    override fun backToUnexisting(screen: Screen) {
        backTo(BackTo(null))
        replace(Replace(screen))
    }
}

package ru.obterel.android

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.github.terrakok.cicerone.BackTo
import com.github.terrakok.cicerone.Replace
import com.github.terrakok.cicerone.Router
import com.github.terrakok.cicerone.Screen
import com.github.terrakok.cicerone.androidx.AppNavigator

/** The main screen's navigator: its screens in R.id.main_container; back from the first one goes to [parentRouter]. */
class MainTabsPresenterFactory(
    private val parentRouter: Router,
    activity: FragmentActivity,
    fragmentManager: FragmentManager
) : AppNavigator(activity, R.id.main_container, fragmentManager) {

    override fun activityBack() = parentRouter.exit()

    /** Back to a screen that is not open (a deep link to a category or product): it becomes the first screen. */
    override fun backToUnexisting(screen: Screen) {
        backTo(BackTo(null))
        replace(Replace(screen))
    }
}

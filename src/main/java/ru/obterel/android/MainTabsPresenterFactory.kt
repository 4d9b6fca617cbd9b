package ru.obterel.android

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.github.terrakok.cicerone.Router
import com.github.terrakok.cicerone.androidx.AppNavigator

/** The main screen's navigator: its screens in R.id.main_container; back from the first one goes to [parentRouter]. */
class MainTabsPresenterFactory(
    private val parentRouter: Router,
    activity: FragmentActivity,
    fragmentManager: FragmentManager
) : AppNavigator(activity, R.id.main_container, fragmentManager) {

    override fun activityBack() = parentRouter.exit()
}

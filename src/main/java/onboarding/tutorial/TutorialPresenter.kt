/*
 * Presenter for the tutorial screen that, when the screen opens, marks the tutorial as shown in
 * settings and reports the screen to analytics.
 */
package onboarding.tutorial

import appsettings.AppSettings
import javax.inject.Inject
import moxy.MvpPresenter
import moxy.MvpView
import util.Analytics
import util.Utility

class TutorialPresenter @Inject constructor(
    private val appSettings: AppSettings,
    private val utility: Utility
) : MvpPresenter<MvpView>() {

    fun onScreenOpened() {
        appSettings.setTutorialShown()
        Analytics.trackScreen(utility, "tutorial")
    }
}

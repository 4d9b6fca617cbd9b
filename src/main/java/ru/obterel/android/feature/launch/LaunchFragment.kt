/*
 * Decides the first screen after launch and replaces itself with that screen through the
 * activity's router. It does this only on a fresh start, not when state is restored. If the
 * tutorial has not been shown, it fetches shop settings to tell the tutorial whether the referral
 * and bonus programs are on. Otherwise it opens the main screen with the deep link data from its
 * arguments, or the delivery flow when no city is selected.
 */
package ru.obterel.android.feature.launch

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.github.terrakok.cicerone.Screen
import ru.obterel.android.AppRouter
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.ObterelApplication
import ru.obterel.android.view.base.BaseActivity
import schedulers.io

class LaunchFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val component = (requireActivity().application as ObterelApplication).component
            if (!component.appSettings().isTutorialShown()) {
                component.shopApi().settings().io().subscribe(
                    { route(AppRouter.tutorial(it.referralProgram?.isEnabled ?: true, it.bonusSystem?.isEnabled ?: true)) },
                    { route(AppRouter.tutorial(hasReferralProgram = true, hasBonusProgram = true)) }
                )
                return
            }
            val screen = if (component.appCache().isCitySelected()) mainScreen() else AppRouter.deliveryFlow(false)
            // Posted rather than called directly, so the replace runs after onCreate has returned.
            Handler(Looper.getMainLooper()).post { route(screen) }
        }
    }

    /**
     * Does nothing when the host activity is not a BaseActivity.
     */
    private fun route(screen: Screen) = (activity as? BaseActivity)?.router?.replaceScreen(screen)

    private fun mainScreen() = with(requireArguments()) {
        // Absent keys give null rather than getInt's default 0, so a missing id is never taken as
        // id 0.
        fun id(key: String) = if (containsKey(key)) getInt(key) else null
        AppRouter.mainScreen(
            DeepLinkAction.fromPushAction(getString("$EXTRA.ACTION")),
            id("$EXTRA.ORDER_ID"),
            id("$EXTRA.CATEGORY_ID"),
            id("$EXTRA.PRODUCT_ID"),
            getBundle("$EXTRA.FEEDBACK_PUSH")
        )
    }

    companion object {
        private const val EXTRA = "ru.goulash.losossir.extra.NAVIGATION"

        fun newInstance(deepLink: Bundle) = LaunchFragment().apply { arguments = Bundle(deepLink) }
    }
}

/*
 * Hosts the login screens as a nested navigation flow and reports the outcome to its caller.
 * onCreate first builds the Dagger component, which injects router, holder and analytics, and only
 * then calls super. On first creation it opens the login screen configured by the arguments. It
 * also listens on the child fragment manager for the SMS screen's result. That result drives where
 * globalRouter goes next, chosen by ARG_SCREEN, and whether a login is sent to analytics.
 * newInstance writes the argument keys that these steps read back.
 */
package app.login

import analytics.AnalyticsLoginType
import analytics.AnalyticsUtility
import di.DaggerLoginComponent
import di.LoginComponent
import modules.FragmentModule
import di.HasComponent as ComponentProvider
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.FlowFragment
import javax.inject.Inject
import ru.obterel.android.AppRouter
import ru.obterel.android.feature.launch.LaunchFragment
import ru.obterel.android.feature.login.sms.SmsFragment
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import auth.AuthType as LoginType

/**
 * Representing routing inside login process
 */
class LoginFlowFragment :
    FlowFragment(),
    ComponentProvider<LoginComponent> {

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder
    /**
     * Stays null until initComponent runs in onCreate.
     */
    private var component: LoginComponent? = null

    @Inject
    lateinit var analyticsUtility: AnalyticsUtility

    /**
     * Called before super.onCreate, so the injected fields are set before the base class's
     * onCreate runs.
     */
    private fun initComponent() {
        this.component = DaggerLoginComponent
            .builder()
            .appComponent(appComponent)
            .module(FragmentModule(this))
            .build()
            .also { it.inject(this) }
    }

    /**
     * Throws if it is called before onCreate has built the component.
     */
    override fun getComponent(): LoginComponent = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        initComponent()
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so a recreated fragment does not replace its current screen
        // again.
        if (savedInstanceState == null) {
            // This is true only when the caller passed LaunchFragment's canonical name. A missing
            // argument reads as "" and gives false.
            val loading = requireArguments()
                .getString(ARG_SOURCE_SCREEN, "") == LaunchFragment::class.java.canonicalName

            // If the arguments are absent, the nav bar is shown and skipping is not allowed.
            this.router.replaceScreen(
                AppRouter.loginScreen(
                    showNavBar = requireArguments().getBoolean(ARG_SHOW_NAV_BAR, true),
                    canSkip = requireArguments().getBoolean(ARG_CAN_SKIP, false),
                    loading = loading
                )
            )
        }

        // Registered on every onCreate, including recreation, and bound to this fragment's
        // lifecycle.
        childFragmentManager.setFragmentResultListener(
            SmsFragment.REQUEST_KEY,
            this
        ) { _, smsFragmentResultBundle ->
            println("setFragmentResultListener SmsFragment")
            // "main" and "banners" reset the outer stack and "delivery" replaces the top screen.
            // Any other value, including "" for a missing argument, is sent back to the parent
            // under REQUEST_KEY and the flow is closed.
            when (requireArguments().getString(ARG_SCREEN, "")) {
                "main" -> globalRouter.newRootScreen(AppRouter.mainScreen())

                "banners" -> globalRouter.newRootScreen(AppRouter.bannersScreen())

                "delivery" -> globalRouter.replaceScreen(AppRouter.deliveryScreen())

                else -> {
                    setFragmentResult(
                        REQUEST_KEY,
                        bundleOf(
                            ARG_SCREEN to requireArguments().getString(ARG_SCREEN, ""),
                        ),
                    )
                    globalRouter.exit()
                }
            }

            // Analytics runs after navigation, whichever branch was taken.
            handleSmsResult(smsFragmentResultBundle)
        }
    }

    override fun hideKeyboardOnTouch(event: MotionEvent) {}

    private fun handleSmsResult(smsFragmentResultBundle: Bundle) {
        // A bundle without the flag counts as skipped, so nothing is tracked.
        val isSkipped = smsFragmentResultBundle.getBoolean(SmsFragment.RESULT_IS_SKIPPED, true)
        if (isSkipped) return

        val sourceScreen = requireArguments().getString(ARG_SOURCE_SCREEN, "")
        // From API 33 the typed getSerializable is used; older versions use the untyped call and a
        // cast.
        val loginTypeRaw =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                smsFragmentResultBundle.getSerializable(
                    SmsFragment.RESULT_LOGIN_TYPE,
                    LoginType::class.java,
                )
            else
                @Suppress("DEPRECATION")
                (smsFragmentResultBundle.getSerializable(SmsFragment.RESULT_LOGIN_TYPE) as LoginType)

        // A null type from the typed lookup falls through to PHONE.
        val loginType = toAnalyticsLoginType(loginTypeRaw)
        // The default "" is used when the caller gave no source screen.
        analyticsUtility.trackLogin(loginType, sourceScreen!!)
    }

    private fun toAnalyticsLoginType(loginType: LoginType?): AnalyticsLoginType = when (loginType) {
        LoginType.SMS -> AnalyticsLoginType.SMS
        LoginType.WhatsApp -> AnalyticsLoginType.WHATSAPP
        LoginType.WhatsAppSms -> AnalyticsLoginType.WHATSAPP_SMS
        LoginType.Telegram -> AnalyticsLoginType.TELEGRAM
        LoginType.Call -> AnalyticsLoginType.PHONE
        else -> AnalyticsLoginType.PHONE // safe fallback
    }

    companion object {
        /**
         * This key is also used in the result bundle sent back under REQUEST_KEY.
         */
        const val ARG_SCREEN = "ru.goulash.losossir.LoginFlowFragment.ARG_SCREEN"
        const val REQUEST_KEY = "ru.goulash.losossir.LoginFlowFragment.REQUEST_KEY"
        private const val ARG_SHOW_NAV_BAR = "ru.goulash.losossir.extra.ARG_SHOW_NAV_BAR"
        private const val ARG_CAN_SKIP = "ru.goulash.losossir.extra.ARG_CAN_SKIP"
        private const val ARG_SOURCE_SCREEN = "ru.goulash.losossir.extra.ARG_SOURCE_SCREEN"

        /**
         * The Bundle set here is the only source of the values that onCreate and the result
         * listener read.
         */
        fun newInstance(screen: String, showNavBar: Boolean, canSkip: Boolean, sourceScreen: String) =
            LoginFlowFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SCREEN, screen)
                    putBoolean(ARG_SHOW_NAV_BAR, showNavBar)
                    putBoolean(ARG_CAN_SKIP, canSkip)
                    putString(ARG_SOURCE_SCREEN, sourceScreen)
                }
            }
    }
}

/*
 * Hosts the app's side drawer and starts the in-tab navigation when the screen is first created.
 * The drawer shows either a signed-in profile, with bonus card and account rows, or guest login
 * prompts. The presenter drives this through onUserLoaded, showBonusCard, setAddressCount and
 * showItems. Launch arguments written by newInstance are read once in onCreate and turned into a
 * DeepLinkAction that picks the first screens. Navigation inside the tabs goes through the
 * injected router, while full-screen destinations such as chat, profile or orders are pushed on
 * globalRouter.
 */
package ru.obterel.android

import navigation.MainScreen
import android.graphics.Rect
import android.os.Bundle
import android.text.BidiFormatter
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResultListener
import appsettings.Settings
import app.base.BaseFragment
import base.viewBinding
import bindings.BurgerMenuBinding
import com.github.terrakok.cicerone.Navigator
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import di.HasComponent as ComponentProvider
import config.BuildOptions
import credentials.CredentialStore
import debug.DebugMenu
import di.AppComponent
import di.DaggerAppComponent
import extensions.gone
import extensions.visible
import javax.inject.Inject
import masking.Mask
import masking.MaskDescriptor
import maskslots.PhoneMaskFormats
import menu.ListItem
import menu.MenuAdapter
import models.User
import modules.FragmentModule
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.catalog.screens.home.HomeFragment
import ru.obterel.android.feature.order.rating.RatingOrderRedesignFragment
import ru.obterel.android.presenter.BurgerMenuPresenter
import styling.applyTextAppearance
import utils.DeclensionUtils
import utils.KeyboardUtils
import views.MainView

/**
 * Injection has to finish in onCreate before any injected field is used, because the drawer's
 * views, presenter and navigator all rely on the routers, cache and credential store set by
 * initComponent.
 */
class MainTabsFragment : BaseFragment(), MainView, ComponentProvider<AppComponent>, MainScreen {
    @Inject
    override lateinit var router: Router

    @Inject
    lateinit var appCache: AppCache

    @Inject
    lateinit var credentialStore: CredentialStore

    @Inject
    @InjectPresenter
    lateinit var burgerMenuPresenter: BurgerMenuPresenter

    /**
     * Assigned only in initComponent; getComponent throws until then.
     */
    private var component: AppComponent? = null
    private val binding by viewBinding(BurgerMenuBinding::bind)
    /**
     * Created on first access, which is in setupViews when the list is attached to menuList.
     */
    private val adapter by lazy { MenuAdapter(MainTabsItemListener(this)) }

    override fun createNavigator(): Navigator {
        // A nested fragment navigates with its parent's router
        val parentRouter = (parentFragment as? BaseFragment)?.router ?: globalRouter
        return MainTabsNavigator(parentRouter, requireActivity(), navigatorFragmentManager)
    }

    @Inject
    override lateinit var holder: NavigatorHolder

    /**
     * Clears focus and hides the keyboard only on a finger-down that lands outside the focused
     * EditText. Raw coordinates are screen-relative, which matches the global visible rect. For
     * example, a tap at (10, 900) when the field spans y 200–260 clears focus.
     */
    override fun hideKeyboardOnTouch(event: MotionEvent) {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val currentFocusedView = requireActivity().currentFocus
            if (currentFocusedView is EditText) {
                val outRect = Rect()
                currentFocusedView.getGlobalVisibleRect(outRect)
                if (!outRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                    currentFocusedView.clearFocus()
                    KeyboardUtils.hideKeyboard(requireActivity())
                }
            }
        }
    }

    @ProvidePresenter
    fun providePresenter(): BurgerMenuPresenter {
        return burgerMenuPresenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so every lateinit field is set before base-class
        // setup or providePresenter reads it.
        initComponent()
        super.onCreate(savedInstanceState)
        // Arguments are replayed only on first creation, so a deep link is not handled again after
        // a configuration change or process restore.
        if (savedInstanceState == null) {
            handleArguments()
        }
        println("onCreate MainTabs")
        // Reacts to the result of the login flow by opening the screen that started it. Any other
        // value, including the default used when the key is missing, does nothing.
        setFragmentResultListener("ru.goulash.losossir.LoginFlowFragment.REQUEST_KEY") { _, result ->
            println("setFragmentResultListener LoginFlowFragment")
            val chosenMenu = result.getString("ru.goulash.losossir.LoginFlowFragment.ARG_SCREEN", "")
            when (chosenMenu) {
                "login_from_banners" -> {
                    openBonusCardOrLogin()
                }
                "cart" -> {
                    openCart()
                }
                "chat" -> {
                    globalRouter.navigateTo(AppRouter.chat())
                }
            }
        }
    }

    override val layoutId: Int
        get() = R.layout.burger_menu

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // The header title depends on whether the cached bonus system flag is true.
        binding.profileActions.rowChat.text = getHeaderTitle()
        binding.drawer.visible()
    }

    /**
     * A null user means nobody is signed in, so the drawer shows the guest layout.
     */
    override fun onUserLoaded(user: User?) {
        if (user == null) {
            showGuestState()
        } else {
            showUser(user)
        }
    }


    override fun setAddressCount(count: Int) {
        // Zero or a negative count hides the addresses row.
        binding.profileActions.rowAddresses.visibility = when {
            count > 0 -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun setNotificationVisible(visibility: Boolean) {
        binding.profileActions.rowChat.setNotificationShowing(visibility)
    }

    override fun showBonusCard(settings: Settings, user: User) {
        val bonusCardBanner = binding.profileHeader
        // A missing bonusSystem setting counts as enabled, so only an explicit disabled flag hides
        // both the banner and the card.
        val bonusCardEnabled = settings.bonusSystem?.isEnabled ?: true
        val bonusAmount = user.bonusCard
            ?.balance?.toIntOrNull()
        val cashbackPercentage = user.bonusCard?.cashbackPercentage
        when {
            !bonusCardEnabled -> {
                bonusCardBanner.bonusRegisterBanner.gone()
                bonusCardBanner.bonusCard.gone()
            }
            bonusAmount != null && cashbackPercentage != null -> {
                bonusCardBanner.bonusRegisterBanner.gone()
                bonusCardBanner.bonusCashback.text = getString(
                    R.string.profile_cashback_percentage,
                    cashbackPercentage.toInt().toString()
                )
                bonusCardBanner.bonusAmount.text = resources.getQuantityString(
                    R.plurals.ruble_number,
                    bonusAmount,
                    DeclensionUtils.formatNumber(bonusAmount)
                )
                bonusCardBanner.bonusCard.setOnClickListener {
                    globalRouter.navigateTo(AppRouter.bonusCard())
                    closeDrawer()
                }
                bonusCardBanner.bonusCard.visible()
            }
            else -> {
                bonusCardBanner.bonusCard.gone()
                bonusCardBanner.bonusRegisterBanner.visible()
                bonusCardBanner.bonusRegisterBanner.setOnClickListener {
                    // The listener is registered before navigating, so when registration reports a
                    // result its screen is replaced by the bonus card opened with true.
                    globalRouter.setResultListener(
                        "REQUEST_KEY_REGISTRATION_BONUS"
                    ) {
                        globalRouter.replaceScreen(
                            AppRouter.bonusCard(true)
                        )
                    }
                    globalRouter.navigateTo(AppRouter.bonusCardRegistration())
                    closeDrawer()
                }
            }
        }
    }

    fun closeDrawer() {
        binding.drawer.closeDrawer(GravityCompat.START, true)
    }

    fun openDrawer() {
        binding.drawer.openDrawer(GravityCompat.START, true)
    }

    override fun getComponent(): AppComponent {
        // Throws if called before initComponent has run in onCreate.
        return component!!
    }

    override fun showItems(items: List<ListItem>) {
        adapter.setItems(items)
    }

    override fun onBackPressed(): Boolean {
        // With the drawer open, a back press only closes it and returns false without reaching the
        // base handler.
        return if (binding.drawer.isDrawerOpen(GravityCompat.START)) {
            binding.drawer.closeDrawer(GravityCompat.START, true)
            false
        } else {
            super.onBackPressed()
        }
    }


    /**
     * Maps a launch action to its first screens. A null action just shows home, and APP_LAUNCH
     * leaves navigation unchanged.
     */
    private fun handleNavigation(
        navigate: DeepLinkAction?,
        orderId: Int,
        categoryId: Int,
        productId: Int,
        feedbackBundle: Bundle?,
        isNewOrder: Boolean
    ) {
        when (navigate) {
            null -> showHome()
            DeepLinkAction.SCORE_ORDER -> showRatingDialog(orderId)
            DeepLinkAction.SHOW_ORDER -> {
                // newInstance stores Int.MIN_VALUE for a missing order, so it is turned back into
                // null here. For example, an order id of 42 passes through, while MIN_VALUE opens
                // orders with no id.
                val orderId = if (orderId == Int.MIN_VALUE) {
                    null
                } else {
                    orderId
                }
                // Home becomes the tab root first, so leaving the global screen returns to home
                // rather than an empty tab.
                router.newRootScreen(AppRouter.home())
                globalRouter.navigateTo(AppRouter.orders(orderId, isNewOrder))
            }
            DeepLinkAction.SHOW_CHAT -> {
                router.newRootScreen(AppRouter.home())
                globalRouter.navigateTo(AppRouter.chat())
            }
            // categoryId and productId are passed as read, including the MIN_VALUE placeholder
            // when they were not supplied.
            DeepLinkAction.SHOW_CATEGORY -> router.backTo(AppRouter.home(categoryId))
            DeepLinkAction.SHOW_PRODUCT -> router.backTo(AppRouter.home(categoryId, productId))
            DeepLinkAction.SHOW_CART -> openCart()
            DeepLinkAction.BONUS_CARD -> openBonusCardOrLogin()
            DeepLinkAction.SHOW_PUSH_FEEDBACK -> handleFeedback(feedbackBundle)
            DeepLinkAction.APP_LAUNCH -> Unit
        }
    }

    /**
     * Formats the raw number with the phone mask, then wraps it for bidirectional text so the
     * digits keep their order next to right-to-left text.
     */
    private fun formatPhone(userNumber: String): String {
        val mask: Mask = MaskDescriptor(PhoneMaskFormats.PHONE_NUMBER, true)
        mask.insert(userNumber)
        val maskedPhone = mask.toString()
        return BidiFormatter.getInstance().unicodeWrap(maskedPhone)
    }

    private fun getHeaderTitle(): String {
        return when (appCache.isBonusSystemEnabled) {
            true -> getString(R.string.navigation_title_name)
            else -> getString(R.string.navigation_title_name_no_bonus_system)
        }
    }

    private fun createScrollListener(): View.OnScrollChangeListener {
        return MainTabsScrollListener(this)
    }

    /**
     * Wires the static drawer views once per view creation. The adapter and scroll listener are
     * attached here, before the presenter pushes items.
     */
    private fun setupViews() {
        with(binding) {
            companyName.setOnClickListener {
                openUrl("https://developer.example/")
                closeDrawer()
            }
            appVersion.text = getString(R.string.app_version, BuildOptions.VERSION_NAME)
            menuList.adapter = adapter
            menuScroll.setOnScrollChangeListener(createScrollListener())
            appDevelopment.setOnClickListener {
                openUrl("https://developer.example/")
                drawer.closeDrawer(GravityCompat.START, true)
            }
            // The debug menu is attached to the version label only in builds where tester options
            // are available.
            if (BuildOptions.TESTER_OPTIONS_AVAILABLE) {
                val debugMenu = DebugMenu(credentialStore)
                appVersion.setOnClickListener { debugMenu.show(it) }
            }
        }
    }

    private fun handleArguments() {
        // Fragments created without arguments simply show home. newInstance always writes every
        // key, so the getInt defaults are not reached for fragments built through it.
        val arguments = arguments ?: return showHome()
        val action = arguments.getString(ARG_NAVIGATION_ACTION, null)
        val orderId = arguments.getInt(ARG_NAVIGATION_ORDER_ID)
        val categoryId = arguments.getInt(ARG_NAVIGATION_CATEGORY_ID)
        val productId = arguments.getInt(ARG_NAVIGATION_PRODUCT_ID)
        val feedbackBundle = arguments.getBundle(ARG_PUSH_FEEDBACK)
        val isNewOrder = arguments.getBoolean(ARG_NAVIGATION_IS_NEW_ORDER)
        handleNavigation(
            DeepLinkAction.fromPushAction(action),
            orderId,
            categoryId,
            productId,
            feedbackBundle,
            isNewOrder
        )
    }

    private fun handleFeedback(feedbackBundle: Bundle?) {
        // A null bundle does nothing, and home is not reset. A missing URL key falls back to the
        // getString default.
        feedbackBundle?.let {
            val url = it.getString(ARG_PUSH_FEEDBACK_URL, "")
            router.newRootScreen(AppRouter.home())
            globalRouter.navigateTo(AppRouter.feedback(url!!))
        }
    }

    private fun showRatingDialog(orderId: Int) {
        // Home is made root before the rating dialog is shown over it in the child fragment
        // manager.
        router.newRootScreen(AppRouter.home())
        RatingOrderRedesignFragment
            .newInstance(orderId)
            .show(childFragmentManager, "RatingOrderRedesign")
    }

    private fun showUser(user: User) {
        binding.guestAuth.root.gone()
        binding.guestExtra.root.gone()
        val profileLayout = binding.profileHeader
        // With a blank or missing name, the formatted phone takes the name slot and the separate
        // phone line is hidden.
        when (user.name.isNullOrBlank()) {
            true -> {
                profileLayout.profileName.text = formatPhone(user.phone)
                profileLayout.profilePhone.gone()
            }
            false -> {
                profileLayout.profileName.text = user.name
                profileLayout.profilePhone.text = formatPhone(user.phone)
            }
        }
        profileLayout.profileName.setOnClickListener {
            globalRouter.navigateTo(AppRouter.profile())
            closeDrawer()
        }
        profileLayout.root.visible()
        val profileActions = binding.profileActions
        profileActions.rowChat.setOnClickListener {
            globalRouter.navigateTo(AppRouter.chat())
            closeDrawer()
        }
        profileActions.rowOrders.setOnClickListener {
            globalRouter.navigateTo(AppRouter.orders())
            closeDrawer()
        }
        profileActions.rowAddresses.setOnClickListener {
            globalRouter.navigateTo(AppRouter.addresses())
            closeDrawer()
        }
        // The pay cards row shows only when the user has at least one saved card.
        profileActions.rowPayCards.isVisible = user.payCards.isNotEmpty()
        profileActions.rowPayCards.setOnClickListener {
            globalRouter.navigateTo(AppRouter.payCards())
            closeDrawer()
        }
        val invitationCode = user.referral
        // The referral row appears only when the user has a referral code, and that code is passed
        // to the referral screen.
        if (invitationCode != null) {
            profileActions.rowReferral.visible()
            profileActions.rowReferral.setOnClickListener {
                globalRouter.navigateTo(AppRouter.referral(invitationCode))
                closeDrawer()
            }
        } else {
            profileActions.rowReferral.gone()
        }
        profileActions.root.visible()
    }

    private fun showGuestState() {
        // Hides both signed-in sections before showing the guest login and extra blocks, so the
        // two states never show together.
        binding.profileHeader.root.gone()
        binding.profileActions.root.gone()
        val authButton = binding.guestAuth
        authButton.btnLogin.setOnClickListener {
            globalRouter.navigateTo(
                AppRouter.loginFlow(
                    "login",
                    isReplace = true,
                    isPostAuth = false,
                    backScreenTag = MainTabsFragment::class.java.canonicalName.orEmpty()
                )
            )
            closeDrawer()
        }
        authButton.root.visible()
        binding.guestExtra.root.visible()
    }

    /**
     * A missing personId in the cached loyalty info means there is no bonus account yet. In that
     * case registration opens and, on its result, is replaced with the new card; otherwise the
     * card opens directly.
     */
    fun openBonusCardOrLogin() {
        val personId = appCache.loyaltyInfo?.account?.personId
        if (personId == null) {
            globalRouter.setResultListener("REQUEST_KEY_REGISTRATION_BONUS") {
                globalRouter.replaceScreen(AppRouter.bonusCard(true))
            }
            globalRouter.navigateTo(AppRouter.bonusCardRegistration())
        } else {
            globalRouter.navigateTo(AppRouter.bonusCard())
        }
    }

    override fun openSideMenu() = openDrawer()

    override fun openBonuses() = openBonusCardOrLogin()

    override fun openCart() {
        // Without a token, the user goes to login tagged "cart", which onCreate's result listener
        // maps back to openCart. With a token, the cart opens on the tab router rather than the
        // global one.
        if (credentialStore.token == null) {
            globalRouter.navigateTo(
                AppRouter.loginFlow(
                    "cart",
                    isReplace = true,
                    isPostAuth = false,
                    backScreenTag = HomeFragment::class.java.canonicalName.orEmpty()
                )
            )
        } else {
            router.navigateTo(AppRouter.cart())
        }
    }

    private fun initComponent() {
        // Builds a fragment-scoped component from the app and activity components plus a module
        // bound to this fragment, then injects this fragment.
        component = DaggerAppComponent.builder()
            .appComponent(appComponent)
            .activityComponent(activityComponent)
            .fragmentModule(FragmentModule(this))
            .build()
        component!!.inject(this)
    }

    fun showHome() {
        router.newRootScreen(AppRouter.home())
    }

    override fun applyTitleStyles() {
        binding.companyName.applyTextAppearance { it.companyNameStyle }
        binding.appVersion.applyTextAppearance { it.companyVersionStyle }
    }

    companion object {
        /**
         * Packs launch options into arguments. Null ids are stored as Int.MIN_VALUE, since a
         * Bundle int cannot hold null, and handleNavigation treats that value as absent for
         * orders. The action is stored as its pushAction string, which handleArguments turns back
         * with fromPushAction.
         */
        fun newInstance(
            navigation: DeepLinkAction?,
            orderId: Int?,
            categoryId: Int?,
            productId: Int?,
            feedbackBundle: Bundle?,
            isNewOrder: Boolean,
        ): MainTabsFragment {
            return MainTabsFragment().apply {
                arguments = Bundle(5).apply {
                    putString(ARG_NAVIGATION_ACTION, navigation?.pushAction)
                    putInt(ARG_NAVIGATION_ORDER_ID, orderId ?: Int.MIN_VALUE)
                    putInt(ARG_NAVIGATION_CATEGORY_ID, categoryId ?: Int.MIN_VALUE)
                    putInt(ARG_NAVIGATION_PRODUCT_ID, productId ?: Int.MIN_VALUE)
                    putBundle(ARG_PUSH_FEEDBACK, feedbackBundle)
                    putBoolean(ARG_NAVIGATION_IS_NEW_ORDER, isNewOrder)
                }
            }
        }

        /**
         * These keys are shared between newInstance and handleArguments. Changing one side without
         * the other would make launch options read as missing.
         */
        const val ARG_NAVIGATION_ACTION = "ru.goulash.losossir.extra.NAVIGATION.ACTION"
        const val ARG_NAVIGATION_ORDER_ID = "ru.goulash.losossir.extra.NAVIGATION.ORDER_ID"
        const val ARG_NAVIGATION_PRODUCT_ID = "ru.goulash.losossir.extra.NAVIGATION.PRODUCT_ID"
        const val ARG_NAVIGATION_CATEGORY_ID = "ru.goulash.losossir.extra.NAVIGATION.CATEGORY_ID"
        private const val ARG_PUSH_FEEDBACK = "ru.goulash.losossir.extra.NAVIGATION.FEEDBACK_PUSH"
        private const val ARG_PUSH_FEEDBACK_URL = "ru.goulash.losossir.extra.FEEDBACK_PUSH.URL"
        private const val ARG_NAVIGATION_IS_NEW_ORDER = "ru.goulash.losossir.extra.NAVIGATION_IS_NEW_ORDER"
    }
}

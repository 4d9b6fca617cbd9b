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
import com.github.terrakok.cicerone.Navigator as PresenterFactory
import com.github.terrakok.cicerone.NavigatorHolder as PresenterHolder
import com.github.terrakok.cicerone.Router
import di.HasComponent as ComponentProvider
import config.BuildOptions
import credentials.CredentialStore
import debug.DebugMenu
import di.AppComponent
import di.DaggerAppComponent as BonusComponentBuilder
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

    private var component: AppComponent? = null
    private val binding by viewBinding(BurgerMenuBinding::bind)
    private val adapter by lazy { MenuAdapter(MainTabsItemListener(this)) }

    override fun createPresenterFactory(): PresenterFactory {
        // A nested fragment navigates with its parent's router
        val parentRouter = (parentFragment as? BaseFragment)?.router ?: globalRouter
        return MainTabsPresenterFactory(parentRouter, requireActivity(), navigatorFragmentManager)
    }

    @Inject
    override lateinit var holder: PresenterHolder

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
        initComponent()
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            handleArguments()
        }
        println("onCreate MainTabs")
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
        binding.c.e.text = getHeaderTitle()
        binding.h.visible()
    }

    override fun onUserLoaded(user: User?) {
        if (user == null) {
            showGuestState()
        } else {
            showUser(user)
        }
    }


    override fun setAddressCount(count: Int) {
        binding.c.b.visibility = when {
            count > 0 -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun setNotificationVisible(visibility: Boolean) {
        binding.c.e.setNotificationShowing(visibility)
    }

    override fun showBonusCard(settings: Settings, user: User) {
        val bonusCardBanner = binding.e
        val bonusCardEnabled = settings.bonusSystem?.isEnabled ?: true
        val bonusAmount = user.bonusCard
            ?.balance?.let { it.toIntOrNull() }
        val cashbackPercentage = user.bonusCard?.cashbackPercentage
        when {
            bonusCardEnabled != true -> {
                bonusCardBanner.c.gone()
                bonusCardBanner.b.gone()
            }
            bonusAmount != null && cashbackPercentage != null -> {
                bonusCardBanner.c.gone()
                bonusCardBanner.f.text = getString(
                    R.string.profile_cashback_percentage,
                    cashbackPercentage.toInt().toString()
                )
                bonusCardBanner.e.text = resources.getQuantityString(
                    R.plurals.ruble_number,
                    bonusAmount,
                    DeclensionUtils.formatNumber(bonusAmount)
                )
                bonusCardBanner.b.setOnClickListener {
                    globalRouter.navigateTo(AppRouter.bonusCard())
                    closeDrawer()
                }
                bonusCardBanner.b.visible()
            }
            else -> {
                bonusCardBanner.b.gone()
                bonusCardBanner.c.visible()
                bonusCardBanner.c.setOnClickListener {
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
        binding.h.closeDrawer(GravityCompat.START, true)
    }

    fun openDrawer() {
        binding.h.openDrawer(GravityCompat.START, true)
    }

    override fun getComponent(): AppComponent {
        val componentHolder = component!!
        return componentHolder
    }

    override fun showItems(items: List<ListItem>) {
        adapter.setItems(items)
    }

    override fun onBackPressed(): Boolean {
        return if (binding.h.isDrawerOpen(GravityCompat.START)) {
            binding.h.closeDrawer(GravityCompat.START, true)
            false
        } else {
            super.onBackPressed()
        }
    }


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
                val orderId = if (orderId == Int.MIN_VALUE) {
                    orderId
                } else {
                    orderId
                }
                router.newRootScreen(AppRouter.home())
                globalRouter.navigateTo(AppRouter.orders(orderId, isNewOrder))
            }
            DeepLinkAction.SHOW_CHAT -> {
                router.newRootScreen(AppRouter.home())
                globalRouter.navigateTo(AppRouter.chat())
            }
            DeepLinkAction.SHOW_CATEGORY -> router.backTo(AppRouter.home(categoryId))
            DeepLinkAction.SHOW_PRODUCT -> router.backTo(AppRouter.home(categoryId, productId))
            DeepLinkAction.SHOW_CART -> openCart()
            DeepLinkAction.BONUS_CARD -> openBonusCardOrLogin()
            DeepLinkAction.SHOW_PUSH_FEEDBACK -> handleFeedback(feedbackBundle)
            DeepLinkAction.APP_LAUNCH -> Unit
        }
    }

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

    private fun setupViews() {
        with(binding) {
            m.setOnClickListener {
                openUrl("https://developer.example/")
                closeDrawer()
            }
            l.text = getString(R.string.app_version, "1.53.03")
            k.adapter = adapter
            i.setOnScrollChangeListener(createScrollListener())
            b.setOnClickListener {
                openUrl("https://developer.example/")
                h.closeDrawer(GravityCompat.START, true)
            }
            if (BuildOptions.TESTER_OPTIONS_AVAILABLE) {
                val debugMenu = DebugMenu(credentialStore)
                l.setOnClickListener { debugMenu.show(it) }
            }
        }
    }

    private fun handleArguments() {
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
        feedbackBundle?.let {
            val url = it.getString(ARG_PUSH_FEEDBACK_URL, "")
            router.newRootScreen(AppRouter.home())
            globalRouter.navigateTo(AppRouter.feedback(url!!))
        }
    }

    private fun showRatingDialog(orderId: Int) {
        router.newRootScreen(AppRouter.home())
        RatingOrderRedesignFragment
            .newInstance(orderId)
            .show(childFragmentManager, "RatingOrderRedesign")
    }

    private fun showUser(user: User) {
        binding.f.root.gone()
        binding.d.root.gone()
        val profileLayout = binding.e
        when (user.name.isNullOrBlank()) {
            true -> {
                profileLayout.h.text = formatPhone(user.phone)
                profileLayout.g.gone()
            }
            false -> {
                profileLayout.h.text = user.name
                profileLayout.g.text = formatPhone(user.phone)
            }
        }
        profileLayout.h.setOnClickListener {
            globalRouter.navigateTo(AppRouter.profile())
            closeDrawer()
        }
        profileLayout.root.visible()
        val profileActions = binding.c
        profileActions.e.setOnClickListener {
            globalRouter.navigateTo(AppRouter.chat())
            closeDrawer()
        }
        profileActions.d.setOnClickListener {
            globalRouter.navigateTo(AppRouter.orders())
            closeDrawer()
        }
        profileActions.b.setOnClickListener {
            globalRouter.navigateTo(AppRouter.addresses())
            closeDrawer()
        }
        profileActions.f.isVisible = user.payCards.isNotEmpty()
        profileActions.f.setOnClickListener {
            globalRouter.navigateTo(AppRouter.payCards())
            closeDrawer()
        }
        val invitationCode = user.referral
        if (invitationCode != null) {
            profileActions.g.visible()
            profileActions.g.setOnClickListener {
                globalRouter.navigateTo(AppRouter.referral(invitationCode))
                closeDrawer()
            }
        } else {
            profileActions.g.gone()
        }
        profileActions.root.visible()
    }

    private fun showGuestState() {
        binding.e.root.gone()
        binding.c.root.gone()
        val authButton = binding.f
        authButton.b.setOnClickListener {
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
        binding.d.root.visible()
    }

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
        component = BonusComponentBuilder.builder()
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
        binding.m.applyTextAppearance { it.companyNameStyle }
        binding.l.applyTextAppearance { it.companyVersionStyle }
    }

    companion object {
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

        const val ARG_NAVIGATION_ACTION = "ru.goulash.losossir.extra.NAVIGATION.ACTION"
        const val ARG_NAVIGATION_ORDER_ID = "ru.goulash.losossir.extra.NAVIGATION.ORDER_ID"
        const val ARG_NAVIGATION_PRODUCT_ID = "ru.goulash.losossir.extra.NAVIGATION.PRODUCT_ID"
        const val ARG_NAVIGATION_CATEGORY_ID = "ru.goulash.losossir.extra.NAVIGATION.CATEGORY_ID"
        private const val ARG_PUSH_FEEDBACK = "ru.goulash.losossir.extra.NAVIGATION.FEEDBACK_PUSH"
        private const val ARG_PUSH_FEEDBACK_URL = "ru.goulash.losossir.extra.FEEDBACK_PUSH.URL"
        private const val ARG_NAVIGATION_IS_NEW_ORDER = "ru.goulash.losossir.extra.NAVIGATION_IS_NEW_ORDER"
    }
}

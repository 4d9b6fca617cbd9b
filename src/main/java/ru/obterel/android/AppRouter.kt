/*
 * Central factory of Cicerone navigation screens. Each method returns a FragmentScreen whose
 * lambda builds a new fragment only when the router asks for it, passing the arguments into that
 * fragment's factory method or bundle. Several methods forward to another entry with fixed
 * defaults, such as the catalog and banners screens, so one target can be reached under more than
 * one name.
 */
package ru.obterel.android

import android.os.Bundle
import androidx.core.os.bundleOf
import app.login.LoginFlowFragment
import app.order.OrderFragment
import app.screens.BonusDetailsFragment
import app.screens.PromoPageFragment
import cards.CardType
import catalog.ComboModifier
import combo.ComboModifiersDialog
import onboarding.tutorial.TutorialFlowFragment
import ru.obterel.android.feature.catalog.stories.BannerPagerFragment
import com.github.terrakok.cicerone.androidx.FragmentScreen
import ru.obterel.android.MainActivity.DeepLinkAction
import ru.obterel.android.feature.address.SelectDeliveryFlowFragment
import ru.obterel.android.feature.address.screen.city.SelectCityFragment
import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.bonus.registration.RegistrationBonusFragment
import ru.obterel.android.feature.burger.address.SavedAddressesRedesignFragment
import ru.obterel.android.feature.burger.departments.DepartmentsParent
import ru.obterel.android.feature.burger.cards.PayCardsFragment
import ru.obterel.android.feature.cart.confirmation.CartConfirmationFragment
import ru.obterel.android.feature.cart.delivery.CartDeliveryFragment
import ru.obterel.android.feature.catalog.screens.home.HomeFragment
import ru.obterel.android.feature.chat.MessagesFragment
import ru.obterel.android.feature.courier.CourierPositionFragment
import ru.obterel.android.feature.order.OrderDetailsFragment
import ru.obterel.android.feature.order.OrdersFragment
import ru.obterel.android.feature.order.tips.TipsFragment
import ru.obterel.android.feature.order.tips.TipsReceiptFragment
import models.PaymentType
import ru.obterel.android.feature.feedback.FeedbackFragment
import ru.obterel.android.feature.launch.LaunchFragment
import ru.obterel.android.feature.login.LoginFromCartFragment
import ru.obterel.android.feature.login.TermsFragment
import ru.obterel.android.feature.login.sms.SmsFragment
import ru.obterel.android.feature.profile.EditProfileFlowFragment
import ru.obterel.android.feature.referral.ReferralFragment

object AppRouter {

    /**
     * Passes the deep-link extras straight to the launch fragment; MainActivity hands in an empty
     * bundle when the intent has none.
     */
    fun launchScreen(deepLink: Bundle) = FragmentScreen { LaunchFragment.newInstance(deepLink) }

    fun tutorial(hasReferralProgram: Boolean, hasBonusProgram: Boolean) =
        FragmentScreen { TutorialFlowFragment.newInstance(hasReferralProgram, hasBonusProgram) }

    /**
     * All arguments are optional, so callers can open the tabs with a deep-link action, target
     * ids, a feedback bundle or just the new-order flag.
     */
    fun mainScreen(
        navigation: DeepLinkAction? = null,
        orderId: Int? = null,
        categoryId: Int? = null,
        productId: Int? = null,
        feedbackBundle: Bundle? = null,
        isNewOrder: Boolean = false
    ) = FragmentScreen { MainTabsFragment.newInstance(navigation, orderId, categoryId, productId, feedbackBundle, isNewOrder) }

    /**
     * Passes null as the action and leaves every id at its default, so only the new-order flag
     * differs from the plain main screen.
     */
    fun mainScreen(isNewOrder: Boolean) = mainScreen(null, isNewOrder = isNewOrder)

    fun home(categoryId: Int? = null, productId: Int? = null) = FragmentScreen { HomeFragment.newInstance(categoryId, productId) }

    fun cart() = FragmentScreen { CartDeliveryFragment() }

    /**
     * The catalog is the home screen with no category or product preselected.
     */
    fun catalog() = home()

    fun checkout() = FragmentScreen { CartConfirmationFragment() }

    fun chat() = FragmentScreen { MessagesFragment() }

    /**
     * A null id becomes an empty string before it reaches the order fragment; e.g. 42 becomes
     * "42".
     */
    fun orders(orderId: Int? = null, isNewOrder: Boolean = false) =
        FragmentScreen { OrderFragment.newInstance(orderId?.toString().orEmpty()) }

    fun profile() = FragmentScreen { EditProfileFlowFragment() }

    fun addresses() = FragmentScreen { SavedAddressesRedesignFragment() }

    fun departments() = FragmentScreen { DepartmentsParent() }

    fun payCards() = FragmentScreen { PayCardsFragment() }

    fun referral(code: String) = FragmentScreen { ReferralFragment.newInstance(code) }

    fun bonusCard(isAfterRegistration: Boolean = false) = FragmentScreen { BonusDetailsFragment.newInstance(isAfterRegistration) }

    /**
     * Names the feature fragment by its full package because another fragment with the same simple
     * name is imported above.
     */
    fun bonusDetails(isAfterRegistration: Boolean) =
        FragmentScreen { ru.obterel.android.feature.bonus.details.BonusDetailsFragment.newInstance(isAfterRegistration) }

    fun bonusCardRegistration() = FragmentScreen { RegistrationBonusFragment.newFragment() }

    /**
     * Reuses the terms screen with a fixed key for bonus rules; cardScreen passes the card type's
     * enum name as the key instead.
     */
    fun bonusProgramScreen() = FragmentScreen { TermsFragment.newInstance("bonusRules") }

    fun cardScreen(type: CardType) = FragmentScreen { TermsFragment.newInstance(type.name) }

    fun feedback(url: String) = FragmentScreen { FeedbackFragment.newInstance(url) }

    fun deliveryFlow(canBack: Boolean) = FragmentScreen { SelectDeliveryFlowFragment.newInstance(canBack) }

    /**
     * The map fragment's third argument is always false from here.
     */
    fun deliveryScreen(canBackNavigation: Boolean = false, checkStopList: Boolean = false) =
        FragmentScreen { SelectAddressOnMapFragment.newInstance(canBackNavigation, checkStopList, false) }

    fun selectCityScreen(cityId: Int?) = FragmentScreen { SelectCityFragment.newInstance(cityId) }

    /**
     * Only the back flag is forwarded, so the stop-list check stays off.
     */
    fun deliveryAddressScreen(canBack: Boolean) = deliveryScreen(canBackNavigation = canBack)

    /**
     * Goes through orders, so the id reaches the fragment as a string.
     */
    fun orderScreen(orderId: Int) = orders(orderId)

    /**
     * An empty order number opens the order list instead of a single order's details.
     */
    fun orderScreen(isUseYandexMap: Boolean, orderNumber: String) = FragmentScreen {
        if (orderNumber.isEmpty()) OrdersFragment() else OrderDetailsFragment.newInstance(isUseYandexMap, orderNumber)
    }

    fun courier(isUseYandexMap: Boolean, orderNumber: String) = FragmentScreen { CourierPositionFragment.newInstance(isUseYandexMap, orderNumber) }

    fun tips(orderId: Int, types: List<PaymentType>) = FragmentScreen {
        // Arguments go under string keys directly, with the payment types as an array, so the tips
        // fragment has to read these same keys.
        TipsFragment().apply { arguments = bundleOf("ru.goulash.losossir.extra.ORDER_ID" to orderId, "ru.goulash.losossir.extra.TYPES" to types.toTypedArray()) }
    }

    fun tipsReceipt(orderId: Int) = FragmentScreen { TipsReceiptFragment.newInstance(orderId) }

    fun pagesScreen(pageId: Int, pageIdArray: IntArray) = FragmentScreen { PromoPageFragment.newInstance(pageId, pageIdArray) }

    /**
     * Takes the same arguments as pagesScreen but builds the banner pager fragment.
     */
    fun promoPage(pageId: Int, pageIdArray: IntArray) = FragmentScreen { BannerPagerFragment.newInstance(pageId, pageIdArray) }

    fun comboModifiers(models: List<ComboModifier>, groupTitle: String) = FragmentScreen { ComboModifiersDialog.newInstance(models, groupTitle) }

    fun loginFlow(screen: String, isReplace: Boolean, isPostAuth: Boolean, backScreenTag: String) =
        FragmentScreen { LoginFlowFragment.newInstance(screen, isReplace, isPostAuth, backScreenTag) }

    fun loginScreen(showNavBar: Boolean, canSkip: Boolean, loading: Boolean) =
        FragmentScreen { LoginFromCartFragment.newInstance(showNavBar, canSkip, loading) }

    fun sms(phone: String, showNavBar: Boolean, type: Int) = FragmentScreen { SmsFragment.create(phone, showNavBar, type) }

    /**
     * Takes no key, unlike bonusProgramScreen and cardScreen.
     */
    fun termsOfService() = FragmentScreen { TermsFragment() }

    /**
     * Banners open as the main screen with every argument at its default.
     */
    fun bannersScreen() = mainScreen()
}

/*
 * A Moxy presenter for the MainView side menu. On first attach it shows three fixed menu items and
 * loads user data, and every later attach loads again. load fetches settings, profile, addresses
 * and unread chat count together, then updates AppCache and the view. With no token, or if any
 * request fails, it reports no user.
 */
package ru.obterel.android.presenter

import credentials.CredentialStore
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import menu.ListItem
import moxy.MvpPresenter
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io
import views.MainView

class BurgerMenuPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache
) : MvpPresenter<MainView>() {

    private val disposables = CompositeDisposable()

    /**
     * Counts attaches. The first one skips load because onFirstViewAttach has already called it:
     * the count goes 0 to 1 with no load, then 1 > 0 triggers load on every attach after that.
     */
    private var attachCount = 0

    override fun onFirstViewAttach() {
        viewState.showItems(listOf(ListItem(ListItem.Id.MENU, R.string.menu_catalog), ListItem(ListItem.Id.CART, R.string.menu_cart),
            ListItem(ListItem.Id.DEPARTMENTS, R.string.menu_departments)))
        load()
    }

    override fun attachView(view: MainView) {
        super.attachView(view)
        if (attachCount++ > 0) load()
    }

    private fun load() {
        // With no stored token, load tells the view there is no user and makes no request.
        val token = credentialStore.token ?: return viewState.onUserLoaded(null)
        val authorization = "Bearer $token"
        // Single.zip waits for all four responses, and if any of them fails the whole result fails
        // and onUserLoaded(null) is called. The combiner returns a lambda, so the cache and view
        // updates run only when the success callback invokes it, after io() scheduling.
        disposables.add(
            Single.zip(api.settings(), api.user(authorization), api.addresses(authorization), api.chatUnread(authorization)) { settings, user, addresses, chat ->
                {
                    // The bonus system counts as enabled when settings give no value.
                    appCache.isBonusSystemEnabled = settings.bonusSystem?.isEnabled ?: true
                    appCache.serviceChat = settings.serviceChat == true
                    // Loyalty info is cached only if the user has a bonus card; otherwise it is
                    // set to null.
                    appCache.loyaltyInfo = user.bonusCard?.let { AppCache.LoyaltyInfo(AppCache.Account(user.phone)) }
                    viewState.onUserLoaded(user)
                    viewState.showBonusCard(settings, user)
                    viewState.setAddressCount(addresses.size)
                    // The notification shows when the unread count is above zero, for example 3; a
                    // count of 0 hides it.
                    viewState.setNotificationVisible(chat["count"].asInt > 0)
                }
            }
                .io()
                .subscribe({ show -> show() }, { viewState.onUserLoaded(null) })
        )
    }

    override fun onDestroy() = disposables.dispose()
}

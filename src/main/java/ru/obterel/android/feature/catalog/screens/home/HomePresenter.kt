/*
 * Presenter for the home catalog screen. On first attach it starts parallel loads: the catalog
 * together with the cart, stories followed by the year review, settings for the bonus flag and the
 * update check, and orders to rate. It also listens to sort changes and cart updates, and cart
 * renders wait until a catalog exists. Dialogs go through a FIFO queue: only the head is shown,
 * and onDialogDismissed shows the next. While the view is started, a refresh subscription reloads
 * the cart and current orders, and it is disposed on pause. Signed-out users have a null
 * authorization, which skips user-only calls.
 */
package ru.obterel.android.feature.catalog.screens.home

import addresses.Address
import appsettings.AppSettings
import config.BuildOptions
import credentials.CredentialStore
import delivery.DeliveryOption
import entities.Cart
import entities.ScoreOrderInfo
import entities.Story
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import items.CatalogItem
import items.CategoryItem
import items.ProductItem
import java.io.IOException
import java.util.Date
import javax.inject.Inject
import models.BonusesModel
import models.CategoryHeaderItem
import moxy.MvpPresenter
import mvp.HomeView
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io
import ru.obterel.android.feature.user_year_review.flow.UserYearReviewFragment

class HomePresenter @Inject constructor(
    private val api: ShopApi,
    private val appCache: AppCache,
    private val appSettings: AppSettings,
    private val credentialStore: CredentialStore
) : MvpPresenter<HomeView>() {

    /**
     * Category and product to open after the first successful catalog load; either part may be
     * null.
     */
    private var target: Pair<Int?, Int?>? = null
    private var catalog = emptyList<ShopApi.CatalogResponse.Category>()
    private var stories = emptyList<Story>()
    /**
     * Queue of pending dialogs, where the head is the one on screen.
     */
    private val dialogs = ArrayDeque<() -> Unit>()
    private val disposables = CompositeDisposable()
    private var refresh: Disposable? = null
    private var stopListShown = false
    private var hasYearReview = false

    /**
     * Null when there is no token, and every user-only request checks this.
     */
    private val authorization get() = credentialStore.token?.let { "Bearer $it" }

    fun setInitialTarget(categoryId: Int, productId: Int) {
        // Int.MIN_VALUE marks a missing id, so (5, MIN_VALUE) becomes (5, null).
        target = categoryId.takeIf { it != Int.MIN_VALUE } to productId.takeIf { it != Int.MIN_VALUE }
    }

    override fun onFirstViewAttach() {
        viewState.setPlaceholderVisible(true)
        loadCatalog()
        showDeliveryOption()
        disposables.add(api.stories().io().subscribe({ items ->
            stories = items.map { Story(it.preview, it.pageId, it.title) }
            viewState.showStories(stories, false)
            // The year review is checked only after stories load and only for signed-in users; on
            // success the stories are shown again with the review flag.
            authorization?.let { auth ->
                disposables.add(api.yearReview(auth).io().subscribe({
                    hasYearReview = true
                    viewState.showStories(stories, true)
                }, {}))
            }
        }, {}))
        disposables.add(api.settings().io().subscribe({ settings ->
            val bonusesEnabled = settings.bonusSystem?.isEnabled ?: true
            appCache.isBonusSystemEnabled = bonusesEnabled
            showBonuses(bonusesEnabled)
            // The update dialog is queued only when the server's version is newer and the dialog
            // has not been shown before.
            if (isNewer(settings.latestVersion) && !appSettings.isUpdateDialogShown()) queueDialog { viewState.showNewUpdateDialog() }
        }, {}))
        disposables.add(appSettings.catalogSortChanges.subscribe { loadCatalog() })
        authorization?.let { auth ->
            disposables.add(api.ordersToRate(auth).io().subscribe({ orders ->
                orders.firstOrNull()?.let { viewState.showRatingOrder(ScoreOrderInfo(it.orderId, it.number, Date(it.date), it.photos.orEmpty())) }
            }, {}))
        }
        // Ignored until the catalog exists, because showCart builds its rows from it.
        disposables.add(appCache.cartUpdates.subscribe { if (catalog.isNotEmpty()) showCart(it) })
    }

    private fun loadCatalog() {
        // The catalog and the cart must both succeed; if either fails, the error branch runs.
        disposables.add(Single.zip(api.catalog(appCache.cityId, appSettings.catalogSort), api.cart(authorization)) { catalog, cart -> catalog to cart }
            .io()
            .subscribe({ (catalog, cart) ->
                this.catalog = catalog.categories
                viewState.setConnectionErrorVisible(false)
                viewState.setCategories(catalog.categories.map { CategoryItem(it.id, it.name) })
                showCart(cart)
                viewState.setPlaceholderVisible(false)
                // The stop list dialog is queued at most once for the life of this presenter.
                cart.stopList?.takeIf { it.isNotEmpty() && !stopListShown }?.let { stops ->
                    stopListShown = true
                    queueDialog { viewState.showStopList(stops) }
                }
                // The initial target is used once and then cleared, so later reloads do not open
                // it again.
                target?.let { (categoryId, productId) -> viewState.openCategoryOrProduct(categoryId, productId) }
                target = null
            }, { e ->
                viewState.setPlaceholderVisible(false)
                // Network errors show the retry view, and other errors show an empty list.
                if (e is IOException) viewState.setConnectionErrorVisible(true) else viewState.setCategoriesList(emptyList())
            }))
    }

    private fun showCart(cart: ShopApi.CartResponse) {
        // Sums the counts per product across cart lines; for example two lines for product 7 with
        // counts 1 and 2 give 3.
        val counts = cart.items.groupBy { it.productId }.mapValues { (_, items) -> items.sumOf { it.count } }
        viewState.setCategoriesList(catalog.flatMap { category ->
            val products = category.products.map { ProductItem(it.id, category.id, it.name, it.price, it.weight, it.photo, counts[it.id] ?: 0, it.tagIcons.orEmpty(), it.hasDiscount) }
            // Each category adds a header that holds its products, followed by the same products
            // as rows.
            listOf<CatalogItem>(CategoryHeaderItem(category.id, category.name, products)) + products
        })
        val type = appCache.deliveryOption?.type ?: DeliveryOption.DeliveryType.DELIVERY
        viewState.onCartUpdated(Cart(cart.items, cart.itemCount, cart.totalAmount, cart.minimumAmount, type))
    }

    private fun showDeliveryOption() {
        val option = appCache.deliveryOption ?: return
        val title = option.address.title.orEmpty()
        // Splits the title at the last ", ", so "Main St, 5" gives "Main St" and "5". A department
        // gets no second part, and a title without the separator gives the whole title and an
        // empty string.
        val street = title.substringBeforeLast(", ")
        viewState.setAddress(street, if (option.address is Address.Department) "" else title.substringAfterLast(", ", ""))
        viewState.showDeliveryInfo(option.type, Date(), maxTime(option), cityTimeZone())
        // The check-address dialog is queued only once, and appCache records that it was.
        if (!appCache.isAddressChecked) {
            appCache.isAddressChecked = true
            val city = appCache.cities?.firstOrNull { it.id == option.cityId }?.name.orEmpty()
            queueDialog { viewState.showCheckAddress(city, option.type != DeliveryOption.DeliveryType.DELIVERY) }
        }
    }

    private fun showBonuses(enabled: Boolean) {
        // Signed-out users see bonuses as unavailable, and no request is made.
        val auth = authorization ?: return viewState.showBonuses(BonusesModel(enabled, false, ""))
        disposables.add(Single.zip(api.bonusForecast(auth), api.user(auth)) { forecast, user -> forecast to user }.io().subscribe({ (forecast, user) ->
            viewState.showBonuses(BonusesModel(enabled, true, forecast["amount"].asString))
            val cashback = user.bonusCard?.cashbackPercentage
            // Progress is shown only when bonuses are enabled, the user has a cashback percentage,
            // and the progress was not shown before.
            if (enabled && cashback != null && !appSettings.isBonusProgressShown()) {
                viewState.showBonusProgress(cashback.toInt(), forecast["amount"].asInt)
            }
        }, { viewState.showBonuses(BonusesModel(enabled, false, "")) }))
    }

    /**
     * The max time comes from a delivery address or a chip address; any other address gives null.
     */
    private fun maxTime(option: DeliveryOption) = (option.address as? Address.User.Delivery)?.priceTime?.maxTime
        ?: (option.address as? Address.User.Chip)?.priceTime?.maxTime

    private fun cityTimeZone() = appCache.cities?.firstOrNull { it.id == appCache.cityId }?.timeZone

    private fun isNewer(version: String?): Boolean {
        val latest = version?.split('.')?.map { it.toIntOrNull() ?: 0 } ?: return false
        val current = BuildOptions.VERSION_NAME.split('.').map { it.toIntOrNull() ?: 0 }
        // Compares the parts as numbers, so "1.10.0" is newer than "1.9.5". When all shared parts
        // match, the longer version is newer, so "1.2.1" is newer than "1.2". Non-numeric parts
        // count as 0.
        return latest.zip(current).firstOrNull { (l, c) -> l != c }?.let { (l, c) -> l > c } ?: (latest.size > current.size)
    }

    private fun queueDialog(show: () -> Unit) {
        dialogs.addLast(show)
        // Shows the dialog at once only when the queue was empty; otherwise it waits for earlier
        // dialogs to be dismissed.
        if (dialogs.size == 1) show()
    }

    fun onDialogDismissed() {
        // Removes the dismissed head, then shows the next dialog if there is one.
        dialogs.removeFirstOrNull()
        dialogs.firstOrNull()?.invoke()
    }

    fun onViewStarted() {
        // Disposing the previous refresh keeps repeated starts from stacking subscriptions.
        refresh?.dispose()
        val cart = api.cart(authorization)
        // Signed-out users get an empty orders list and no request is made.
        val orders = authorization?.let(api::currentOrders) ?: Single.just(emptyList())
        refresh = Single.zip(cart, orders) { c, o -> c to o }.io().subscribe({ (cart, orders) ->
            if (catalog.isNotEmpty()) showCart(cart)
            viewState.submitCurrentOrders(orders)
        }, {})
        authorization?.let { auth ->
            disposables.add(api.chatUnread(auth).io().subscribe({ viewState.setToggleIcon(it["count"].asInt > 0) }, {}))
        }
    }

    fun onViewPaused() {
        refresh?.dispose()
    }

    fun onStoryClick(position: Int) {
        // The year review page, when present, comes first and shifts positions by one; stories
        // without a page id are dropped. For example, pages [10, null, 12] with a year review give
        // [review, 10, 12].
        val pages = listOfNotNull(UserYearReviewFragment.PAGE_ID.takeIf { hasYearReview }) + stories.mapNotNull { it.pageId }
        // Out-of-range positions are ignored.
        pages.getOrNull(position)?.let { viewState.openPageCatalog(it, pages.toIntArray()) }
    }

    fun onDeliveryInfoClick() {
        val option = appCache.deliveryOption ?: return
        viewState.showDeliveryTimeModal(option.type, Date(), maxTime(option), cityTimeZone())
    }

    fun onRetryClick() {
        viewState.setConnectionErrorVisible(false)
        viewState.setPlaceholderVisible(true)
        // The error view is hidden and the placeholder shown before the catalog reloads.
        loadCatalog()
    }


    override fun onDestroy() {
        // refresh is not in disposables, so it has to be disposed on its own.
        refresh?.dispose()
        disposables.dispose()
    }
}

/*
 * Presenter for the delivery cart screen. It renders every cart response, whether fetched directly
 * or pushed through the shared appCache.cartUpdates stream. Mutations such as count changes and
 * clearing send their responses into that stream, so show runs once per change. request wraps each
 * call with the loading state. openCheckout decides whether to navigate: an empty cart stops it, a
 * cart under the minimum shows the terms dialog, and additional products are offered once before
 * checkout.
 */
package ru.obterel.android.feature.cart.delivery

import adapters.CartDividerDelegate
import adapters.CartSpaceDelegate
import addresses.Address
import cartmodel.ProductGroup
import com.github.terrakok.cicerone.Router
import com.google.gson.JsonObject
import credentials.CredentialStore
import delivery.DeliveryOption
import deliveryterms.DeliveryTerm
import entities.Cart
import entities.CartItem as Product
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import moxy.MvpPresenter
import mvp.CartDeliveryView
import ru.obterel.android.AppRouter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class CartDeliveryPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache,
    private val router: Router
) : MvpPresenter<CartDeliveryView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"
    /**
     * The last rendered cart, read by the terms dialog and by the checkout checks.
     */
    private var cart: Cart? = null
    private var additionalProducts = emptyList<ProductGroup>()
    private var isAdditionalSeen = false

    override fun onFirstViewAttach() {
        disposables.add(appCache.cartUpdates.subscribe(::show))
        request(api.cart(authorization), ::show)
        request(api.recommended(authorization), viewState::setRecommendedProducts)
    }

    private fun show(response: ShopApi.CartResponse) {
        val option = appCache.deliveryOption
        val cart = Cart(
            response.items, response.itemCount, response.totalAmount, response.minimumAmount,
            option?.type ?: DeliveryOption.DeliveryType.DELIVERY,
            priceTime = (option?.address as? Address.User.Delivery)?.priceTime
        )
        this.cart = cart
        viewState.renderCart(cart)
        // Puts dividers between items, so [a, b, c] becomes [a, Divider, b, Divider, c]; a
        // trailing Space is added after the list.
        val lines = response.items.flatMapIndexed { i, item -> if (i == 0) listOf(item) else listOf(CartDividerDelegate.Divider, item) }
        viewState.onCartUpdated(lines + CartSpaceDelegate.Space, null)
        // Each additional product becomes a group priced at price times count; for example price
        // 30 and count 2 give 60.0.
        additionalProducts = response.additional.orEmpty().map { ProductGroup(it.name, it.price * it.count.toDouble(), listOf(ProductGroup.Item(it.count))) }
        viewState.setCartItems(additionalProducts)
        // The overlay is shown only when the cart has no items.
        viewState.setOverlayVisible(response.items.isEmpty())
    }

    private fun <T : Any> request(single: Single<T>, onSuccess: (T) -> Unit) {
        // Every request toggles the same loading flag, so with two requests running, the first one
        // to finish hides it.
        viewState.setLoadingState(true)
        disposables.add(single.io()
            .doFinally { viewState.setLoadingState(false) }
            .subscribe(onSuccess) {})
    }

    private fun setCount(productId: Int, count: Int) {
        val body = JsonObject().apply {
            addProperty("productId", productId)
            addProperty("count", count)
        }
        // The server's updated cart is pushed to cartUpdates, which re-renders the screen through
        // show.
        request(api.updateCart(authorization, body), appCache.cartUpdates::onNext)
    }

    /**
     * A count of 0 removes the product.
     */
    fun removeProduct(product: Product) = setCount(product.productId, 0)

    fun addRecommendedProduct(product: Product) = setCount(product.productId, 1)

    fun clearCart() = viewState.showClearCartDialog()

    fun confirmClearCart() = request(api.clearCart(authorization), appCache.cartUpdates::onNext)

    fun onDeliveryTermsClick(term: DeliveryTerm) {
        cart?.let(viewState::showDeliveryTermsDialog)
    }

    /**
     * True if any group holds an item with a quantity above zero.
     */
    fun hasAdditionalProducts(items: List<ProductGroup>) = items.any { group -> group.items.any { it.quantity > 0 } }

    fun openAdditional() {
        isAdditionalSeen = true
    }

    fun onAdditionalSuccess(result: Any?) {
        isAdditionalSeen = true
        openCheckout()
    }

    fun openCheckout() {
        // Does nothing before a cart has arrived or when the cart has no items.
        val cart = cart?.takeIf { it.items.isNotEmpty() } ?: return
        when {
            cart.totalAmount < cart.minimumAmount -> viewState.showDeliveryTermsDialog(cart)
            // Additional products are offered only when some exist, none has a quantity above
            // zero, and they were not seen yet; openAdditional and onAdditionalSuccess mark them
            // as seen.
            additionalProducts.isNotEmpty() && !hasAdditionalProducts(additionalProducts) && !isAdditionalSeen -> viewState.showAdditionalProducts()
            else -> router.navigateTo(AppRouter.checkout())
        }
    }

    override fun onDestroy() = disposables.dispose()
}

/*
 * Moxy view for the delivery cart. Cart contents, recommendations and loading state are replayed
 * on reattach; dialogs, the overlay, navigation and removal notices fire once.
 */
package mvp

import cartmodel.ProductGroup
import entities.Cart
import entities.CartItem as Product
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CartDeliveryView : MvpView {
    @OneExecution
    fun showClearCartDialog()

    @AddToEndSingle
    fun setCartItems(items: List<ProductGroup>)

    @OneExecution
    fun setOverlayVisible(value: Boolean)

    @AddToEndSingle
    fun renderCart(cart: Cart)

    @OneExecution
    fun navigateToCatalog()

    @AddToEndSingle
    fun setRecommendedProducts(items: List<Product>)

    /**
     * Takes untyped items plus the optional id of the item that changed.
     */
    @AddToEndSingle
    fun onCartUpdated(items: List<Any>, itemId: Int?)

    @OneExecution
    fun showDeliveryTermsDialog(cart: Cart)

    @OneExecution
    fun showAdditionalProducts()

    @OneExecution
    fun onRecommendedProductRemoved(productId: Int)

    @AddToEndSingle
    fun setLoadingState(value: Boolean)
}

/*
 * Moxy view for the home screen. The interface-level AddToEndSingle applies to every method
 * without its own annotation, so categories, orders, stories, address, cart, bonuses, placeholders
 * and delivery info are kept as replayable state. Methods marked OneExecution override it for
 * one-off events such as modals, dialogs, rating prompts and opening a catalog page, category or
 * product.
 */
package mvp

import delivery.DeliveryOption
import entities.Cart
import entities.CurrentOrder
import entities.ScoreOrderInfo
import entities.Story
import items.CatalogItem
import items.CategoryItem
import java.util.Date
import models.BonusesModel
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import stoplist.StopListNewDialog

@AddToEndSingle
interface HomeView : MvpView {
    @OneExecution
    fun showDeliveryTimeModal(deliveryType: DeliveryOption.DeliveryType, deliveryDate: Date?, deliveryTime: Int?, displayTimeZone: String?)
    fun setCategories(categories: List<CategoryItem>)
    fun submitCurrentOrders(orders: List<CurrentOrder>)
    fun showStories(stories: List<Story>, isHasUserYearReview: Boolean)
    @OneExecution
    fun showBonusProgress(bonusesPercent: Int, sizeOfBonuses: Int)
    fun setCategoriesList(catalog: List<CatalogItem>)
    @OneExecution
    fun openPageCatalog(pageId: Int, pageIdArray: IntArray)
    @OneExecution
    fun openCategoryOrProduct(categoryId: Int?, productId: Int?)
    @OneExecution
    fun showStopList(stopList: List<StopListNewDialog.Stop>)
    fun setPlaceholderVisible(show: Boolean)
    fun setConnectionErrorVisible(show: Boolean)
    fun setAddress(street: String, number: String)
    @OneExecution
    fun showCheckAddress(cityName: String, isSelfDelivery: Boolean)
    @OneExecution
    fun showNewUpdateDialog()
    fun onCartUpdated(cart: Cart)
    fun showBonuses(model: BonusesModel)
    @OneExecution
    fun showRatingOrder(scoreOrderInfo: ScoreOrderInfo)
    fun setToggleIcon(enabled: Boolean)
    /**
     * Takes the same arguments as showDeliveryTimeModal but is kept as state instead of firing
     * once.
     */
    fun showDeliveryInfo(deliveryType: DeliveryOption.DeliveryType, deliveryDate: Date?, deliveryTime: Int?, displayTimeZone: String?)
}

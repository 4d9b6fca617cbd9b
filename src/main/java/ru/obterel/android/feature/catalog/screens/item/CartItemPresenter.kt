package ru.obterel.android.feature.catalog.screens.item

import args.CartItemArgs
import catalog.CatalogItem
import catalog.ExcludeIngredient
import com.github.terrakok.cicerone.Router
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import credentials.CredentialStore
import delivery.DeliveryOption
import di.ActivityComponent
import entities.Cart
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import javax.inject.Named
import modifiers.ModifierGroup
import moxy.MvpPresenter
import ru.obterel.android.AppRouter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class CartItemPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache,
    @Named(ActivityComponent.GLOBAL) private val globalRouter: Router
) : MvpPresenter<CartItemView>() {

    /**
     * index points into the replacement group's modifiers and must be within range.
     */
    class Update(val index: Int, val groupIndex: Int, val type: Type) {
        enum class Type { ADD, REMOVE }
    }

    val isScanned = true
    var isDisabled = false
        private set
    var isComboProduct = false
        private set
    var tags = emptyList<CatalogItem.Tag>()
        private set

    private val excluded = mutableSetOf<Int>()
    val selectedIds: List<Int> get() = excluded.toList()

    private var args: CartItemArgs? = null
    private var base: CatalogItem? = null
    private var item: CatalogItem? = null
    private var ingredients = emptyList<ExcludeIngredient>()
    private val disposables = CompositeDisposable()

    /**
     * Null when logged out; the cart is then requested without authorization and setCount
     * redirects to login.
     */
    private val authorization get() = credentialStore.token?.let { "Bearer $it" }

    fun init(args: CartItemArgs?, fromScreen: String?) {
        this.args = args
    }

    override fun onFirstViewAttach() = load()

    fun retry() = load()

    private fun load() {
        val id = args?.id ?: return
        viewState.setContentVisible(true)
        viewState.setLoadingState(true)
        // Product and cart load together; any failure hides the content.
        disposables.add(Single.zip(api.product(id), api.cart(authorization)) { product, cart -> product to cart }.io()
            .doFinally { viewState.setLoadingState(false) }
            .subscribe({ (product, cart) ->
                isComboProduct = product.isCombo
                isDisabled = !product.isAvailable
                tags = product.product.tags
                ingredients = product.excludeIngredients
                base = product.product
                // The cart line for this product supplies the current count, 0 when absent, and
                // the chosen modifier ids.
                val line = cart.items.firstOrNull { it.productId == id }
                val chosen = line?.modifiers.orEmpty()
                show(withChoices(product.product.copy(count = line?.count ?: 0), chosen))
                viewState.showExcludeIngredients(ingredients)
                viewState.showCart(cartOf(cart))
            }, { viewState.setContentVisible(false) }))
    }

    /**
     * Chosen ordinary modifiers get count 1, the rest 0. The replacement group keeps its own
     * selection unless one of its modifiers was chosen.
     */
    private fun withChoices(product: CatalogItem, chosen: List<Int>): CatalogItem {
        val groups = product.modifierGroups.map { group ->
            group.copy(modifiers = group.modifiers.map { it.copy(count = if (it.id in chosen) 1 else 0) })
        }
        val replacement = product.replacementModifierGroup?.let { group ->
            if (group.modifiers.none { it.id in chosen }) group
            else group.copy(modifiers = group.modifiers.map { it.copy(isSelected = it.id in chosen) })
        }
        return priced(product.copy(modifierGroups = groups, replacementModifierGroup = replacement))
    }

    private fun priced(product: CatalogItem): CatalogItem {
        // Base is the selected replacement modifier's price, else the loaded product's, never the
        // already priced item, so repricing never adds extras twice. E.g. base 300 with modifiers
        // 50×1 and 20×2 gives 390.
        val basePrice = product.replacementModifierGroup?.modifiers?.firstOrNull { it.isSelected }?.price ?: base?.price ?: product.price
        val extras = product.modifierGroups.flatMap { it.modifiers }.sumOf { it.price * it.count }
        return product.copy(price = basePrice + extras)
    }

    private fun show(product: CatalogItem) {
        item = product
        viewState.bindItem(product)
    }

    fun onModifierClick(groupIndex: Int, modifierId: Int) {
        val modifier = item?.modifierGroups?.firstOrNull { it.groupIndex == groupIndex }?.modifiers?.firstOrNull { it.id == modifierId } ?: return
        // A click toggles the modifier between 0 and 1.
        onModifierCountChange(groupIndex, modifierId, if (modifier.count > 0) 0 else 1)
    }

    fun onModifierCountChange(groupIndex: Int, modifierId: Int, count: Int) {
        val product = item ?: return
        val group = product.modifierGroups.firstOrNull { it.groupIndex == groupIndex } ?: return
        val others = group.modifiers.filter { it.id != modifierId }.sumOf { it.count }
        // The group total may not exceed maxCount: with maxCount 3 and 2 taken by others, a count
        // of 2 is rejected and flagged; lowering to 0 always passes.
        if (count > 0 && others + count > group.maxCount) return viewState.updateModifier(modifierId, true)
        viewState.updateModifier(modifierId, false)
        val groups = product.modifierGroups.map { g ->
            if (g != group) g else g.copy(modifiers = g.modifiers.map { if (it.id == modifierId) it.copy(count = count) else it })
        }
        changed(priced(product.copy(modifierGroups = groups)))
        viewState.showModifiers(item!!)
    }

    fun onModifierUpdate(update: Update) {
        val product = item ?: return
        // Only acts on the replacement group with the matching index; afterwards exactly one of
        // its modifiers is selected.
        val group = product.replacementModifierGroup?.takeIf { it.groupIndex == update.groupIndex } ?: return
        val replacement = group.copy(modifiers = group.modifiers.mapIndexed { i, it -> it.copy(isSelected = i == update.index) })
        val chosen = replacement.modifiers[update.index]
        // Details the modifier lacks are taken from the product.
        val modifier = CatalogItem.Modifier(
            chosen.id, chosen.name, 1, chosen.price, chosen.subtitle ?: product.description, product.weight, product.photos,
            product.energy, product.proteins, product.fats, product.carbohydrates, product.composition,
            product.shelfLife, product.storageConditions, product.allergens, product.manufacturer
        )
        changed(priced(product.copy(replacementModifierGroup = replacement, selectedModifier = modifier)))
        viewState.bindModifier(modifier)
        viewState.scrollToModifier()
    }

    private fun changed(product: CatalogItem) {
        item = product
        viewState.bindCartButton(product)
        // Items already in the cart are synced so the cart line carries the new modifiers.
        if (product.count > 0) setCount(product.count)
    }

    fun onExcludeIngredientClick(ingredient: ExcludeIngredient) {
        // Toggle: add fails when the id is present, which then removes it.
        if (!excluded.add(ingredient.id)) excluded.remove(ingredient.id)
        ingredients = ingredients.map { it.copy(isExcluded = it.id in excluded) }
        viewState.showExcludeIngredients(ingredients)
    }

    fun increaseCount() {
        val product = item ?: return
        if (product.count < product.maxCount) setCount(product.count + 1)
    }

    fun decreaseCount() {
        val product = item ?: return
        if (product.count > 0) setCount(product.count - 1)
    }

    private fun setCount(count: Int) {
        val product = item ?: return
        // Without a token nothing is sent; the user is taken to the login flow.
        val auth = authorization
            ?: return globalRouter.navigateTo(AppRouter.loginFlow("cart", true, false, CartItemDialog::class.java.canonicalName ?: ""))
        // Each chosen modifier id is sent once whatever its count, plus the selected replacement
        // modifier.
        val chosen = product.modifierGroups.flatMap { it.modifiers }.filter { it.count > 0 }.map { it.id } +
            product.replacementModifierGroup?.modifiers?.filter { it.isSelected }?.map { it.id }.orEmpty()
        val body = JsonObject().apply {
            addProperty("productId", product.id)
            addProperty("count", count)
            add("modifiers", JsonArray().apply { chosen.forEach(::add) })
        }
        viewState.setLoadingState(true)
        // The local count changes only after the server accepts it; failures are ignored and keep
        // the old count. Success also publishes the cart to appCache, which makes the confirmation
        // screen reload.
        disposables.add(api.updateCart(auth, body).io()
            .doFinally { viewState.setLoadingState(false) }
            .subscribe({ cart ->
                item = product.copy(count = count)
                viewState.bindCartButton(item!!)
                viewState.showCart(cartOf(cart))
                appCache.cartUpdates.onNext(cart)
            }, {}))
    }

    /**
     * Delivery type comes from the cached option, DELIVERY when none.
     */
    private fun cartOf(cart: ShopApi.CartResponse) = Cart(
        cart.items, cart.itemCount, cart.totalAmount, cart.minimumAmount,
        appCache.deliveryOption?.type ?: DeliveryOption.DeliveryType.DELIVERY
    )


    override fun onDestroy() = disposables.dispose()
}

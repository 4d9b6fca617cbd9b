/*
 * Shows one catalog product as a dialog driven by a Moxy presenter. The presenter pushes data
 * through view methods such as bindItem, bindModifier, showCart and showExcludeIngredients, and
 * the dialog turns that data into text, visibility and adapter contents. User actions go back to
 * the presenter: count changes, modifier picks, ingredient toggles and retry. Arguments are packed
 * by createArguments and unpacked in createPresenter for presenter.init, so both must use the same
 * keys. Many branches depend on the presenter flags isScanned, isDisabled and isComboProduct. When
 * a modifier is selected, its description, weight, photos and nutrients replace the item's own.
 */
package ru.obterel.android.feature.catalog.screens.item

import adapter.ModifierAdapter
import adapter.PhotoAdapter
import adapter.SimilarAdapter
import analytics.AnalyticsEvent as EventName
import args.CartItemArgs
import args.RatingInfo
import credentials.CredentialStore
import balloons.DiscountBalloonFactory
import balloons.NewProductBalloonFactory
import balloons.RatingBalloonFactory
import app.base.BaseDialogFragment
import entities.Cart
import catalog.CartModifierItem
import catalog.CatalogItem
import catalog.ComboModifier
import catalog.ExcludeIngredient
import combo.ComboModifiersDialog
import decoration.ItemSpacingDecoration
import decoration.PhotoItemDecoration
import base.viewBinding
import di.AppComponent
import di.ActivityComponent
import extensions.dpToPx
import extensions.hide
import extensions.show
import factory.CheckBoxFactory
import factory.TagViewFactory
import modifiers.ModifierGroup
import modifiers.ReplacementGroup
import com.github.terrakok.cicerone.Router
import setproduct.SetProductDialogs
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.databinding.DialogCartItemBinding
import ru.obterel.android.feature.cart.delivery.CartDeliveryFragment
import ru.obterel.android.feature.catalog.screens.item.dialog.tags.TagsDialog
import ru.obterel.android.view.component.design_system.GoulashNutrientsAndConsistView
import ru.obterel.android.view.component.design_system.GoulashReplacementModifier
import ru.obterel.android.view.component.tooltip.RatingCatalogItemLayout
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.view.View
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.skydoves.balloon.balloon
import java.text.DecimalFormat
import javax.inject.Inject
import javax.inject.Named
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

/**
Диалог карточки товара.
 */
class CartItemDialog : BaseDialogFragment(), CartItemView {

  override fun getLayoutRes(): Int? = R.layout.dialog_cart_item

  companion object {
    /**
     * Stores the args and the source screen under the two keys that createPresenter reads back; if
     * the keys differ, presenter.init receives nulls.
     */
    fun createArguments(info: CartItemArgs, fromScreen: String): Bundle {
      return Bundle().apply {
        putString("ru.goulash.losossir.FROM_SCREEN", fromScreen)
        putParcelable("ru.goulash.losossir.INFO", info)
      }
    }
  }

  override fun getMarginDp() = 30

  /**
   * The GLOBAL-qualified router carries the combo-modifier result listener and the login
   * navigation, while the unqualified router below is used only to open the cart.
   */
  @Inject
  @field:Named(ActivityComponent.GLOBAL)
  lateinit var appRouter: Router
  @Inject
  lateinit var router: Router
  @Inject
  lateinit var credentialStore: CredentialStore
  @Inject
  lateinit var cache: AppCache
  /**
   * The same instance is field-injected and marked for Moxy; createPresenter returns this injected
   * object instead of building a new one.
   */
  @Inject
  @InjectPresenter
  lateinit var presenter: CartItemPresenter

  private val binding by viewBinding(DialogCartItemBinding::bind)

  private val photoAdapter by lazy { PhotoAdapter() }
  private val similarAdapter by lazy { SimilarAdapter(::showSetProduct) }
  /**
   * Lazy, so spanCount (which needs resources) and presenter.isScanned are read only when
   * setupModifiers first touches the adapter in onViewCreated; isScanned is captured once at that
   * point.
   */
  private val modifierAdapter by lazy {
    ModifierAdapter(spanCount, presenter.isScanned, presenter::onModifierClick, presenter::onModifierCountChange)
  }

  private val discountBalloon by balloon<DiscountBalloonFactory>()
  private val newProductBalloon by balloon<NewProductBalloonFactory>()
  private val ratingBalloon by balloon<RatingBalloonFactory>()
  /**
   * Evaluated once; inside CartDeliveryFragment the to-cart bar stays hidden and its click
   * listener is never set.
   */
  private val isParentCartDelivery by lazy { parentFragment is CartDeliveryFragment }

  @ProvidePresenter
  fun createPresenter(): CartItemPresenter = presenter.apply {
    // With no arguments bundle, presenter.init is not called at all; a missing or wrongly typed
    // INFO entry reaches init as null.
    arguments?.let { bundle ->
      presenter.init(
        bundle.getParcelable<Parcelable>("ru.goulash.losossir.INFO") as? CartItemArgs,
        bundle.getString("ru.goulash.losossir.FROM_SCREEN")
      )
    }
  }

  /**
   * Title, discount and similar items always come from the item; description, weight, photos and
   * nutrients prefer the selected modifier when there is one.
   */
  override fun bindItem(catalogItemModel: CatalogItem) {
    val modifier = catalogItemModel.selectedModifier

    setTitle(catalogItemModel.title)
    setDescription(modifier?.description ?: catalogItemModel.description)
    setWeight(modifier?.weight ?: catalogItemModel.weight)
    showPhotos(modifier?.photos ?: catalogItemModel.photos)
    bindCartControls(catalogItemModel)
    showNutrients(modifier?.let(::nutrientsFromModifier) ?: nutrientsFromItem(catalogItemModel))
    showSimilarItems(catalogItemModel)
    showModifiers(catalogItemModel)
    showDiscount(catalogItemModel.discount)
    // Tags and the rating block are bound only for scanned items, so otherwise they keep whatever
    // state the layout had.
    if (presenter.isScanned) {
      showTags(catalogItemModel.tags)
      showRating(ratingFromItem(catalogItemModel))
    }
  }

  override fun setLoadingState(value: Boolean) {
    binding.cartButton.setLoading(value)
    binding.loadingLayout.root.isVisible = value
  }

  override fun showCart(cart: Cart) {
    // Example: a non-empty cart opened from CartDeliveryFragment still hides the bar, because that
    // screen is already the cart flow.
    val isCartVisible = cart.items.isNotEmpty() && !isParentCartDelivery
    binding.cntrBtnToCart.isVisible = isCartVisible
    if (isCartVisible) {
      binding.btnToCart.setLoading(cart.isUpdating)
      // Counts are summed as doubles and printed with no decimals, so counts 1, 2 and 0.5 give
      // 3.5, which shows as "4".
      binding.btnToCart.setCount(String.format("%.0f", cart.items.sumOf { cartline -> cartline.count.toDouble() }))
    }
  }

  override fun showExcludeIngredients(ingredients: List<ExcludeIngredient>) {
    // The check boxes are built only after the bar is laid out, because CheckBoxFactory needs its
    // measured width; the container is cleared first so repeated calls do not add duplicates.
    binding.excludeIngredients.doOnLayout { view ->
      binding.excludeIngredientsContainer.removeAllViews()

      // для отслеживания выделенных
      val selected = presenter.selectedIds

      val enabled = presenter.isScanned

      val factory = CheckBoxFactory(requireContext(), view.width)

      ingredients.forEach { ingredient ->
        factory.create(ingredient.title).apply {
          isEnabled = enabled
          isChecked = ingredient.isExcluded
          // The ingredient id is kept on the view as its tag, and clicks send the ingredient
          // itself to the presenter.
          tag = ingredient.id
          setOnClickListener { presenter.onExcludeIngredientClick(ingredient) }
        }.also { binding.excludeIngredientsContainer.addView(it) }
      }

      // количество выбранных
      binding.excludeIngredients.setCount(selected.size)
    }

    // This runs at once, before the layout callback above, so an empty list hides the bar without
    // waiting for layout.
    binding.excludeIngredients.isVisible = ingredients.isNotEmpty()
  }

  override fun showModifiers(itemModel: CatalogItem) {
    showReplacementModifier(itemModel.replacementModifierGroup)
    showModifierGroups(itemModel.modifierGroups)
  }

  /**
   * Refreshes only the parts that depend on the modifier; title, cart button, tags and rating keep
   * their current state.
   */
  override fun bindModifier(modifier: CatalogItem.Modifier) {
    setDescription(modifier.description)
    setWeight(modifier.weight)
    showPhotos(modifier.photos)
    showNutrients(nutrientsFromModifier(modifier))
  }

  /**
   * Does nothing while the replacement block is hidden; otherwise it scrolls over 500 ms to the
   * block's top within its parent.
   */
  override fun scrollToModifier() = with(binding) {
    if (replacementModifier.isVisible) {
      val offset = replacementModifier.top
      scrollView.smoothScrollTo(0, offset, 500)
    }
  }

  override fun showComboModifiers(models: List<ComboModifier>, groupTitle: String) {
    // The listener is registered before navigating. The combo screen must return a Pair of
    // ComboModifier and Update.Type; any other shape, or a missing part, returns without notifying
    // the presenter.
    appRouter.setResultListener("selected_combo_modifier") { data ->
      val pair = data as? Pair<*, *>
      val modifier = pair?.first as? ComboModifier
      val type = pair?.second as? CartItemPresenter.Update.Type
      presenter.onModifierUpdate(
        CartItemPresenter.Update(
        index = modifier?.index ?: return@setResultListener,
        groupIndex = modifier.groupIndex,
        type = type ?: return@setResultListener
      )
      )
    }

    appRouter.navigateTo(AppRouter.comboModifiers(models, groupTitle))
  }

  override fun showSetProduct(model: CatalogItem.Set) {
    SetProductDialogs.newInstance(model).apply { isCancelable = true }.show(childFragmentManager, "DialogSetProduct")
  }

  /**
   * The error layout and the to-cart bar are mutually exclusive: one is shown whenever the other
   * is hidden.
   */
  override fun setContentVisible(value: Boolean) {
    binding.errorLayout.root.isVisible = !value
    binding.toCartLayout.isVisible = value
  }

  /**
   * Disabled and combo products are left untouched here, because bindCartButtonState gives them
   * their own states; only regular items get price, old price, max count and count.
   */
  override fun bindCartButton(model: CatalogItem) {
    binding.cartButton.apply {
      if (presenter.isDisabled) {
        return
      }

      if (presenter.isComboProduct) {
        return
      }
      setup(model.price, model.oldPrice, model.maxCount)
      setCount(model.count)
    }
  }

  override fun updateModifier(id: Int, isError: Boolean) {
    modifierAdapter.setError(id, isError)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Injection runs before super.onCreate so that the lateinit fields are set before the base
    // class starts; createPresenter reads presenter and would throw if it were still
    // uninitialized.
    getComponent(AppComponent::class.java).inject(this)
    super.onCreate(savedInstanceState)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    setupModifiers()
    setupPhotos()
    setupSimilarItems()
    setupClicks()
  }

  /**
   * Example: on a 720 px wide screen at density 2, the threshold is 640 px, so 3 columns are used;
   * at 640 px or less it is 2.
   */
  private val spanCount: Int
    get() = if (resources.displayMetrics.widthPixels <= 320.dpToPx) 2 else 3

  private fun setupModifiers() {
    binding.complimentModifiersRecycler.apply {
      // Nested scrolling is off so the list moves with the enclosing scrollView; the cache keeps 4
      // off-screen rows ready.
      isNestedScrollingEnabled = false
      layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
      adapter = modifierAdapter
      setItemViewCacheSize(4)
    }
  }

  private fun setupPhotos() = binding.photosRecycler.apply {
    // The snap helper makes the photo list stop on one photo at a time; each drag start is logged
    // as a swipe.
    PagerSnapHelper().run { attachToRecyclerView(this@apply) }
    adapter = photoAdapter
    addItemDecoration(PhotoItemDecoration())
    attachSwipeListener(this) { analytics.logEvent(EventName.ITEM_SWIPE_PHOTOS) }
  }

  private fun setupSimilarItems() {
    binding.similarRecycler.apply {
      adapter = similarAdapter
      layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
      addItemDecoration(ItemSpacingDecoration(resources.getDimensionPixelOffset(R.dimen.spToPx11)))
    }
  }

  private fun setupClicks() = with(binding) {
    errorLayout.retryButton.setOnClickListener {
      presenter.retry()
    }

    itemInfo.newProduct.setOnClickListener {
      analytics.logEvent(EventName.ITEM_RATING)
      newProductBalloon.showAlignTop(it)
    }

    discountLabel.setOnClickListener {
      analytics.logEvent(EventName.ITEM_DISCOUNT)
      discountBalloon.showAlignBottom(it)
    }

    itemWeight.setOnClickListener {
      analytics.logEvent(EventName.ITEM_WEIGHT)
      scrollToNutrients()
    }

    nutrientsConsistLayout.setOnBarClickListener {
      analytics.logEvent(EventName.ITEM_NUTRIENTS)
    }

    excludeIngredients.setOnBarClickListener {
      analytics.logEvent(EventName.ITEM_EXCLUDE_INGRIDIENTS)
    }

    // In the cart delivery screen the button gets no listener, matching the bar that showCart
    // keeps hidden there.
    if (!isParentCartDelivery) {
      btnToCart.setOnClickListener { openCart() }
    }
  }

  private fun setTitle(title: String) {
    binding.catalogTitle.text = title
  }

  private fun setWeight(weight: String) {
    // A blank weight, including one made only of spaces, hides the label instead of showing an
    // empty one.
    if (!weight.isBlank()) {
      binding.itemWeight.apply {
        text = weight
        show()
      }
    } else {
      binding.itemWeight.hide()
    }
  }

  private fun setDescription(description: String) {
    if (description.isEmpty()) {
      binding.catalogContent.hide()
    } else {
      binding.catalogContent.show()
      binding.catalogContent.text = description
    }
  }

  private fun showNutrients(model: GoulashNutrientsAndConsistView.Model) {
    // заголовок показом в зависимости от наличия основной информации
    val title = when {
      model.hasNutrients && model.composition.isEmpty() -> getString(R.string.feature_catalog_item_nutrients_no_title)
      model.composition.isNotEmpty() && model.hasNutrients -> getString(R.string.feature_catalog_item_nutrients_title_all)
      !model.hasNutrients && model.composition.isNotEmpty() -> getString(R.string.feature_catalog_item_nutrients_title)
      else -> null
    }

    // An empty resolved string also hides the block.
    if (title.isNullOrEmpty()) {
      binding.nutrientsConsistLayout.hide()
      return
    }

    binding.nutrientsConsistLayout.apply {
      this.title = title
    }
    binding.nutrientsConsistView.setModel(model)
    binding.nutrientsConsistLayout.show()
  }

  private fun nutrientsFromModifier(modifier: CatalogItem.Modifier) = GoulashNutrientsAndConsistView.Model(
    modifier.energy,
    modifier.proteins,
    modifier.fats,
    modifier.carbohydrates,
    modifier.composition,
    modifier.shelfLife,
    modifier.storageConditions,
    modifier.allergens,
    modifier.manufacturer,
    modifier.weight
  )

  private fun nutrientsFromItem(item: CatalogItem) = GoulashNutrientsAndConsistView.Model(
    item.energy,
    item.proteins,
    item.fats,
    item.carbohydrates,
    item.composition,
    item.shelfLife,
    item.storageConditions,
    item.allergens,
    item.manufacturer,
    item.weight
  )

  private fun ratingFromItem(item: CatalogItem) =
    RatingInfo(item.rating, item.reviewsCount, item.ratingScores)

  private fun showPhotos(photos: List<String>) {
    // An empty list keeps the previous photos; a new list resets the pager to the first photo.
    if (photos.isNotEmpty()) {
      photoAdapter.setPhotos(photos)
      binding.photosRecycler.smoothScrollToPosition(0)
    }
  }

  private fun showRating(model: RatingInfo) = with(binding.itemInfo) {
    // This repeats the isScanned check made by bindItem and hides the whole info row for items
    // that are not scanned.
    if (!presenter.isScanned) {
      root.hide()
      return@with
    }

    // A rating of -1 or no reviews counts as a new product and shows that marker instead of the
    // score.
    if (model.rating == -1f || model.reviewsCount < 1) {
      ratingLayout.hide()
      newProduct.show()
    } else {
      newProduct.hide()
      // Example: a rating of 4.56 is shown as "4.6", with the decimal separator of the default
      // locale.
      val rating = String.format("%.1f", model.rating)
      ratingValue.text = rating

      val reviews = resources.getQuantityString(R.plurals.feature_catalog_item_rating, model.reviewsCount, model.reviewsCount)
      ratingCount.text = reviews

      // The breakdown balloon is prepared and made clickable only when exactly five score values
      // exist; otherwise any earlier click listener is removed.
      if (model.scores.size == 5) {
        // подготовим balloon
        showRatingBalloon(model)

        ratingLayout.setOnClickListener {
          ratingBalloon.showAlignTop(it)
        }
      } else {
        ratingLayout.setOnClickListener(null)
      }

      ratingLayout.show()
    }
    root.show()
  }

  private fun showRatingBalloon(model: RatingInfo) {
    ratingBalloon.getContentView().requireViewById<RatingCatalogItemLayout>(R.id.ratingLayout).apply {
      setScore(RatingCatalogItemLayout.Score(model.reviewsCount, model.scores))
      setOnCrossClickListener {
        ratingBalloon.dismiss()
      }
    }
  }

  private fun openCart() {
    // With no stored token, the global router opens the login flow and passes this class's
    // canonical name; with a token, the local router opens the cart.
    if (credentialStore.token == null) {
      appRouter.navigateTo(AppRouter.loginFlow("cart", true, isPostAuth = false, CartItemDialog::class.java.canonicalName ?: ""))
    } else {
      router.navigateTo(AppRouter.cart())
    }
  }

  private fun setupCartButtonListeners(catalogItemModel: CatalogItem) {
    binding.cartButton.apply {
      // Disabled items lose both listeners, so stale handlers from an earlier bind cannot fire.
      if (presenter.isDisabled) {
        setOnClickListener(null)
        setOnCountChangeListener(null)
        return
      }

      // For combo products a plain click opens the combo dialog, and no count listener is set in
      // this branch.
      if (presenter.isComboProduct) {
        setOnClickListener {
          showComboDialog(catalogItemModel)
        }
        return
      } else {
        setOnCountChangeListener { isPlus ->
          if (isPlus) {
            presenter.increaseCount()
          } else {
            presenter.decreaseCount()
          }
        }
      }
    }
  }

  private fun bindCartControls(catalogItemModel: CatalogItem) {
    // Listeners are set first, then the visual state; both read the same presenter flags.
    setupCartButtonListeners(catalogItemModel)
    bindCartButtonState(catalogItemModel)
  }

  private fun bindCartButtonState(catalogItemModel: CatalogItem): Any {
    val cartButton = binding.cartButton

    // The combo state wins over the disabled state when both flags are set.
    return if (presenter.isComboProduct) {
      cartButton.showComboState()
    } else if (presenter.isDisabled) {
      cartButton.showDisabledState()
    } else {
      bindCartButton(catalogItemModel)
    }
  }

  private fun showComboDialog(product: CatalogItem) {
    // Opens another CartItemDialog as a child, marked as combo and not yet confirmed. It carries
    // the item's modifiers and the current selectedIds, and its source screen is the
    // ComboModifiersDialog name, which createPresenter passes to presenter.init.
    val fragment = CartItemDialog()
    val info = CartItemArgs(
      id = product.id,
      modifiers = product.modifiers.map {
        CartModifierItem(it.name, it.id, it.amount)
      },
      isCombo = true,
      selectedComboModifiers = presenter.selectedIds,
      isConfirmed = false
    )

    fragment.arguments = createArguments(info, ComboModifiersDialog::class.java.canonicalName ?: "")
    fragment.show(childFragmentManager, "")
  }

  private fun formatPrice(price: Double): String = "${DecimalFormat("#;").format(price)} ₽"

  private fun showModifierGroups(groups: List<ModifierGroup>) = with(binding) {
    // Passing an empty list only hides the recycler; the adapter keeps its previous groups.
    if (groups.isEmpty()) {
      complimentModifiersRecycler.hide()
    } else {
      complimentModifiersRecycler.show()
      modifierAdapter.setGroups(groups)
    }
  }

  private fun showTags(modelTags: List<CatalogItem.Tag>) = binding.itemInfo.run {
    // Tags with empty names are dropped before the views are built.
    val tags = modelTags.filter { it.name.isNotEmpty() }.map { it.name }

    if (tags.isEmpty()) {
      tagsLayout.hide()

      // When there are no tags, the whole info row stays visible only if another child, such as
      // the rating or the new-product marker, is still visible.
      val hasVisibleChildren = root.children.any { it.isVisible }
      root.isVisible = hasVisibleChildren

      return@run
    }

    tagsLayout.removeAllViews()

    TagViewFactory(requireContext())
      .createWithSorting(tags, 4)
      .forEach { tagsLayout.addView(it) }

    // A click anywhere on the tag row opens the full list from presenter.tags, not the filtered
    // names.
    tagsLayout.setOnClickListener {
      analytics.logEvent(EventName.ITEM_TAGS)
      showTagsDialog()
    }

    tagsLayout.show()

    root.show()
  }

  private fun showTagsDialog() {
    TagsDialog.newInstance(presenter.tags).show(childFragmentManager, "TagsDialog.TAG")
  }

  private fun showDiscount(discount: Int?) = with(binding.discountLabel) {
    // Null and zero both hide the label; a discount of 15 shows the label text followed by " -15".
    if (discount != null && discount != 0) {
      text = SpannableStringBuilder()
        .append(getString(R.string.feature_catalog_discount))
        .append(" ${-discount}")
      show()
    } else {
      hide()
    }
  }

  private fun showSimilarItems(catalogItemModel: CatalogItem) {
    // A null or empty setProducts list hides the whole section.
    if (catalogItemModel.setProducts?.isNotEmpty() == true) {
      binding.similarLayout.visibility = View.VISIBLE
      similarAdapter.setItems(catalogItemModel.setProducts)
    } else {
      binding.similarLayout.visibility = View.GONE
    }
  }

  private fun showReplacementModifier(replacementModifierGroup: ReplacementGroup?) = with(binding) {
    replacementModifierGroup?.let {
      replacementModifier.visibility = View.VISIBLE
      replacementModifier.removeAllViews()
      // The old listener is cleared before the items are rebuilt, so check changes during setItems
      // are not sent to the presenter.
      replacementModifier.setOnChangeCheckedListener(null)

      val items = it.modifiers.map { modifier ->
        GoulashReplacementModifier.Item(
          title = modifier.name,
          description = modifier.subtitle,
          prices = formatPrice(modifier.price)
        )
      }

      // The index of the last selected modifier is used, or -1 when none is selected.
      val selected = it.modifiers.indexOfLast { modifier ->
        modifier.isSelected
      }

      replacementModifier.setItems(items, selected)

      // For items that are not scanned the selector is shown but disabled; otherwise each pick is
      // sent as an ADD update for this group.
      if (!presenter.isScanned) {
        replacementModifier.isEnabled = false
      } else {
        replacementModifier.setOnChangeCheckedListener { _, idx ->
          presenter.onModifierUpdate(
            CartItemPresenter.Update(
            index = idx,
            groupIndex = replacementModifierGroup.groupIndex,
            type = CartItemPresenter.Update.Type.ADD
          )
          )
        }
      }
    } ?: replacementModifier.hide()
  }

  private fun attachSwipeListener(recyclerView: RecyclerView, onSwipe: () -> Unit) {
    // сообщает о каждом свайпе пользователя
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // The callback fires once when a user drag starts, not once per page; programmatic scrolls
        // such as smoothScrollToPosition never enter the dragging state.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
          onSwipe()
        }
      }
    })
  }

  private fun scrollToNutrients() = with(binding) {
    if (nutrientsConsistLayout.isVisible) {
      // The layout is expanded before its position is read, then the scroll view moves to that
      // offset over 500 ms; it does nothing while the block is hidden.
      nutrientsConsistLayout.expand()
      val offset = nutrientsConsistLayout.y
      scrollView.smoothScrollTo(nutrientsConsistLayout.x.toInt(), offset.toInt(), 500)
    }
  }
}

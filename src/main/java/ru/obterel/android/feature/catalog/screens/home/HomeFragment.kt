/*
 * Shows the home catalog screen: a two-column catalog grid, a horizontal category strip that
 * follows the catalog scroll, stories, current orders, a cart button, bonuses, delivery info and
 * an order-rating bottom sheet. The presenter pushes data through the HomeView overrides, and user
 * actions go back to the presenter, the router or the parent main screen. The isScrollListening
 * flag is the main shared state: a programmatic category jump clears it so the category selection
 * stays put, and the first user drag sets it again. Several overrides that arrive before the lists
 * hold data register a one-shot AdapterDataObserver and repeat their work on the first insertion.
 */
package ru.obterel.android.feature.catalog.screens.home

import adapters.CatalogAdapter
import adapters.CategoryAdapter
import adapters.CurrentOrdersAdapter
import adapters.StoriesAdapter
import analytics.AnalyticsEvent
import android.os.Bundle
import android.text.BidiFormatter
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.marginBottom
import androidx.core.view.marginTop
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Transition
import androidx.transition.TransitionManager
import base.BaseFragment
import args.CartItemArgs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import databinding.FragmentHomeNewBinding
import decoration.GridSpacingDecoration
import delivery.DeliveryInfo
import di.AppComponent
import dialogs.CheckAddressModal
import dialogs.DeliveryTimeModal
import dialogs.RootHolder
import entities.Cart
import entities.CurrentOrder
import delivery.DeliveryOption
import entities.ScoreOrderInfo
import entities.Story
import extensions.dpToPx
import extensions.makeGone
import extensions.makeVisible
import extensions.scrollToCategoryPosition
import extensions.scrollToItem
import extensions.setOnDebouncedClickListener
import insets.applyInsets
import items.CatalogItem
import items.CategoryItem
import items.ProductItem
import models.BonusesModel
import models.CategoryHeaderItem
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.HomeView
import navigation.doWithMainScreen
import pricing.BonusesPriceCalculator
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.feature.catalog.screens.home.dialog.sort.SortCatalogDialog
import ru.obterel.android.feature.catalog.screens.item.CartItemDialog
import ru.obterel.android.feature.order.rating.RatingOrderRedesignFragment
import ru.obterel.android.feature.user_year_review.flow.UserYearReviewFragment
import search.DishSearchDialog
import spacing.SpacingItemDecoration
import stoplist.StopListNewDialog
import update.NewUpdateHomeDialog
import utils.AddressFormatter
import utils.DateFormatter
import utils.DeclensionUtils
import utils.openStoreUpdate
import base.viewBinding
import java.util.Date
import kotlin.math.max

/**
 * Implements HomeView, so the presenter drives the screen by calling the override methods below.
 */
class HomeFragment : BaseFragment(), HomeView {
    companion object {
        /**
         * Stores only the ids that are non-null, so providePresenter reads an absent id back as
         * Int.MIN_VALUE.
         */
        fun newInstance(
            categoryId: Int?,
            productId: Int?,
        ): HomeFragment {
            val catalogFragment = HomeFragment()

            val args = Bundle(2)
            productId?.let { args.putInt("ru.goulash.losossirCATALOG.PRODUCT_ID", it) }
            categoryId?.let { args.putInt("ru.goulash.losossirCATALOG.CATEGORY_ID", it) }

            catalogFragment.arguments = args

            return catalogFragment
        }
    }

    /**
     * Set to false when a category is chosen in code, so the catalog scroll that follows does not
     * re-select a category. The scroll listener sets it to true again once the user starts
     * dragging.
     */
    private var isScrollListening: Boolean = false

    /**
     * Injected by the component and also marked for the presenter library. providePresenter
     * returns this same injected instance, which is why onCreate injects first.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: HomePresenter

    /**
     * Assigned only in attachBottomSheet, which showRatingOrder calls. The rating bar and scroll
     * listeners that read it are set up after that call.
     */
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>

    private val binding by viewBinding(FragmentHomeNewBinding::bind)

    /**
     * Lazy, so the catalog config is read from app settings on first use. Category clicks are only
     * logged, while product taps open the product dialog.
     */
    private val catalogAdapter: CatalogAdapter by lazy {
        CatalogAdapter(
            appSettings().getCatalogConfig(),
            ::logCategoryClick,
            ::onProductSelected,
        )
    }

    private val categoryAdapter: CategoryAdapter by lazy {
        CategoryAdapter(::scrollToCategory)
    }

    /**
     * A single listener instance, which setupCatalog attaches to the catalog list.
     */
    private val scrollListener by lazy {
        createScrollListener()
    }

    private val storiesAdapter: StoriesAdapter by lazy {
        // The position comes from the list that showStories submits, which may start with the
        // prepended year-review story.
        StoriesAdapter { position ->
            analytics().logEvent(AnalyticsEvent.STORIES)
            presenter.onStoryClick(position)
        }
    }

    private val currentOrdersAdapter: CurrentOrdersAdapter by lazy {
        CurrentOrdersAdapter(::openOrder)
    }

    /**
     * Wraps the root view to show the bonus progress overlay used by showBonusProgress.
     */
    private val rootHolder by lazy { RootHolder(binding.root) }

    private val priceCalculator by lazy { BonusesPriceCalculator() }

    /**
     * Does nothing when there is no parent fragment.
     */
    private fun openParentCart() {
        parentFragment?.doWithMainScreen { it.openCart() }
    }

    private fun openStoreUpdate() {
        requireContext().openStoreUpdate()
    }

    private fun openDeliveryAddress() {
        router().navigateTo(AppRouter.deliveryAddressScreen(true))
    }

    private fun openOrder(orderId: Int) {
        router().navigateTo(AppRouter.orderScreen(orderId))
    }

    private fun showRatingDialog(orderId: Int, rating: Float) {
        RatingOrderRedesignFragment.newInstance(orderId, rating)
            .show(childFragmentManager, "RatingOrderRedesign")
    }

    /**
     * Called when a category in the strip is tapped and from scrollToCategoryOnLayout. An id with
     * no catalog position is only logged.
     */
    private fun scrollToCategory(categoryId: Int) {
        analytics().logEvent(AnalyticsEvent.CATALOG_CATEGORIES)

        // Scrolling the catalog from code must not feed back into syncSelectedCategory, so
        // listening is paused until the next user drag.
        isScrollListening = false

        val categoryPosition = catalogAdapter.getCategoryPosition(categoryId)

        if (categoryPosition >= 0) {
            // The toolbar collapses before the jump so the target lands under a collapsed header.
            if (binding.motionLayout.currentState == R.id.expanded) {
                binding.motionLayout.transitionToEnd()
            }

            val direction = computeDirection(categoryAdapter.getDirection())

            // The strip scrolls to the adapter's selected position, which the adapter or the
            // caller set beforehand, not to the catalog position.
            binding.rvCategory.scrollToCategoryPosition(categoryAdapter.getSelectedPosition(), direction)
            binding.rvCatalog.scrollToItem(categoryPosition)
        }
    }

    private fun logCategoryClick(id: Int) {
        // Unknown ids match no category, so nothing is logged for them.
        val categoryItem = categoryAdapter.currentList.firstOrNull {
            it.id == id
        }

        categoryItem?.let {
            analytics().logCategory(it.name, id)
        }
    }

    /**
     * When categories are loaded, this selects the category, scrolls the strip and then jumps the
     * catalog. A loaded list without the id ends with no change. With an empty list, the work is
     * deferred until the first insertion.
     */
    private fun scrollToCategoryOnLayout(categoryId: Int) {
        if (categoryAdapter.currentList.isNotEmpty()) {
            val position = categoryAdapter.currentList.indexOfFirst { it.id == categoryId }
            if (position > -1) {
                categoryAdapter.setSelectedPosition(position)
                binding.rvCategory.smoothScrollToPosition(position)
                scrollToCategory(categoryId)
            }
            return
        }

        val adapter = categoryAdapter
        // Waits for the categories to arrive before selecting one
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Unregistering before the retry keeps each deferred request from adding more
                // observers.
                adapter.unregisterAdapterDataObserver(this)
                scrollToCategoryOnLayout(categoryId)
            }
        })
    }

    /**
     * Looks for the product as a top-level ProductItem. When it is found, the product is pinned to
     * the top with offset 0. Otherwise, when a category is given, the method goes through that
     * category's nested list. In both cases the toolbar collapses and the product dialog opens,
     * even when the product was not found.
     */
    private fun scrollToProduct(
        categoryId: Int?,
        productId: Int,
    ) {
        val manager = binding.rvCatalog.layoutManager as? LinearLayoutManager
        val position = catalogAdapter.currentList.indexOfFirst { it is ProductItem && it.id == productId }

        if (position > -1) {
            manager?.scrollToPositionWithOffset(position, 0)
        } else if (categoryId != null) {
            scrollToProductInCategory(categoryId, productId)
        }

        binding.motionLayout.transitionToEnd()
        onProductSelected(productId)
    }

    /**
     * Finds the category header, scrolls the outer list to it, and then waits for a child attach
     * so it can reach the nested products list of that row.
     */
    private fun scrollToProductInCategory(categoryId: Int, productId: Int) {
        val position = catalogAdapter.currentList.indexOfFirst {
            it is CategoryHeaderItem && it.categoryId == categoryId
        }

        if (position > -1) {
            binding.rvCatalog.layoutManager?.scrollToPosition(position)
            binding.rvCatalog.addOnChildAttachStateChangeListener(
                object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewDetachedFromWindow(view: View) {
                        // A detach before any attach also removes the listener, so it never stays
                        // registered.
                        binding.rvCatalog.removeOnChildAttachStateChangeListener(this)
                    }

                    override fun onChildViewAttachedToWindow(view: View) {
                        // If the holder at that position is not a CategoryViewHolder, the listener
                        // is only removed.
                        val holder = binding.rvCatalog.findViewHolderForAdapterPosition(position)
                        if (holder is CatalogAdapter.CategoryViewHolder) {
                            val productPosition =
                                holder.productsAdapter.currentList.indexOfFirst { it.id == productId }
                            holder.binding.rvProducts.smoothScrollToPosition(productPosition)
                        }
                        binding.rvCatalog.removeOnChildAttachStateChangeListener(this)
                    }
                }
            )
        }
    }

    /**
     * Centres the address block by giving it equal start and end margins, each set to the wider of
     * the bonuses container and the menu icon. Example: widths 120 and 48 give margins of 120 on
     * both sides.
     */
    private fun updateBonusesPosition() = with(binding) {
        // The post runs on the bonuses container when bonuses are shown, otherwise on the address
        // container, so it reads widths after the pending layout.
        val splitAboveView = if (bonusesView.isVisible) cntrBonuses else cntrAddress
        splitAboveView.post {
            cntrAddress.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                val maxWidthView = max(cntrBonuses.width, ivMenu.width)
                marginStart = maxWidthView
                marginEnd = maxWidthView
            }
        }
    }

    private fun bindScoreOrder(scoreOrderInfo: ScoreOrderInfo) {
        binding.layoutRatingOrder.apply {
            tvDate.text = DateFormatter.formatDate(
                DateFormatter.DateFormat.DATE_DAY_SHORT_MONTH_YEAR,
                scoreOrderInfo.date,
            )

            // The formatted number is wrapped by BidiFormatter so its direction does not mix with
            // the text around it.
            tvOrderNumber.text = BidiFormatter.getInstance()
                .unicodeWrap(String.format("\u2116 %s", scoreOrderInfo.number))

            photosView.setPhotos(scoreOrderInfo.photos)

            // Any rating change hides the sheet and opens the rating dialog with the chosen value.
            ratingBar.setOnRatingBarChangeListener { _, rating, _ ->
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                showRatingDialog(scoreOrderInfo.orderId, rating)
            }
        }
    }

    private fun setupLists() {
        setupCatalog()
        setupCategories()
        setupStories()
        setupCurrentOrders()
    }

    private fun setupCatalog() {
        binding.rvCatalog.apply {
            val recyclerView = this
            // Two spans per row. Products take one span each, so two fit side by side, and every
            // other item fills the whole row. Example: a header at position 0 gets 2, and products
            // at positions 1 and 2 share the next row.
            layoutManager = GridLayoutManager(context, 2).apply {
                spanSizeLookup = (object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // getOrNull makes a position outside the current list count as full width.
                        val item = (recyclerView.adapter as? CatalogAdapter)?.currentList?.getOrNull(position)
                        return if (item is ProductItem) 1 else 2
                    }
                })
            }
            addItemDecoration(GridSpacingDecoration(resources.getDimensionPixelOffset(R.dimen.catalog_grid_spacing)))
            adapter = catalogAdapter
            // This listener syncs the category strip and expands or collapses the toolbar.
            addOnScrollListener(scrollListener)
        }
    }

    private fun setupCategories() {
        binding.rvCategory.apply {
            adapter = categoryAdapter
        }
    }

    /**
     * There is no layout manager here. submitCurrentOrders sets a horizontal one when there is
     * more than one order.
     */
    private fun setupCurrentOrders() {
        binding.rvCurrentOrders.apply {
            adapter = currentOrdersAdapter
            addItemDecoration(
                SpacingItemDecoration(
                    resources.getDimensionPixelOffset(R.dimen.current_orders_spacing),
                    resources.getDimensionPixelOffset(R.dimen.current_orders_spacing),
                )
            )
        }
    }

    private fun setupStories() {
        binding.rvStories.apply {
            adapter = storiesAdapter
            addItemDecoration(
                SpacingItemDecoration(
                    resources.getDimensionPixelOffset(R.dimen.stories_spacing_outer),
                    resources.getDimensionPixelOffset(R.dimen.stories_spacing_inner),
                )
            )
        }
    }

    private fun setupClickListeners() {
        binding.run {
            ivMenu.setOnClickListener {
                analytics().logEvent(AnalyticsEvent.SIDE_MENU)
                parentFragment?.doWithMainScreen { it.openSideMenu() }
            }
            // Clicks are debounced by 1000 ms, so repeated taps within a second trigger one
            // request.
            tvDeliveryInfo.setOnDebouncedClickListener(1000L) { presenter.onDeliveryInfoClick() }
            cntrAddress.setOnClickListener { openDeliveryAddress() }
            btnSort.setOnClickListener {
                analytics().logEvent(AnalyticsEvent.SORT_CATALOG)
                showSortDialog()
            }
            btnToCart.setOnClickListener { openParentCart() }

            etSearch.setOnDebouncedClickListener(1000L) { showDishSearch() }
            layoutConnectionError.btnRetry.setOnClickListener { presenter.onRetryClick() }
            layoutEmptyCatalog.btnRetry.setOnClickListener { presenter.onRetryClick() }
            bonusesView.setOnClickListener {
                analytics().logEvent(AnalyticsEvent.BONUSES_IN_CATALOG)
                openParentBonuses()
            }
        }
    }

    private fun setEmptyCatalogVisible(show: Boolean) {
        binding.layoutEmptyCatalog.root.isVisible = show
    }

    /**
     * Animates only when the visibility actually changes. The Slide transition starts on the root
     * before the visibility flips, so the change is captured and animated over 300 ms.
     */
    private fun setCartButtonVisible(show: Boolean) {
        val cartButton = binding.btnToCart
        if (cartButton.isVisible != show) {
            val transition: Transition = androidx.transition.Slide()
            transition.setDuration(300L)
            transition.addTarget(cartButton)
            TransitionManager.beginDelayedTransition(binding.root, transition)
            cartButton.isVisible = show
        }
    }

    /**
     * Selects the category of the first visible catalog item while the user scrolls
     */
    private fun syncSelectedCategory(layoutManager: RecyclerView.LayoutManager?) {
        // Does nothing until the user has dragged since the last programmatic jump, and does
        // nothing when there is no visible item (position -1).
        if (layoutManager is LinearLayoutManager && isScrollListening) {
            val firstPosition = layoutManager.findFirstVisibleItemPosition()
            if (firstPosition == -1) {
                return
            }

            // Maps the first visible catalog item to its category and acts only when that category
            // is not already selected.
            val categoryId = catalogAdapter.getCategoryIdAt(firstPosition)
            if (categoryId != categoryAdapter.getSelectedCategoryId()) {
                val position = categoryAdapter.currentList.indexOfFirst { it.id == categoryId }
                // A category missing from the strip, or already at the selected position, leaves
                // the strip unchanged.
                if (position >= 0 && position != categoryAdapter.getSelectedPosition()) {
                    categoryAdapter.setSelectedPosition(position)
                    val direction = computeDirection(categoryAdapter.getDirection())
                    binding.rvCategory.scrollToCategoryPosition(position, direction)
                }
            }
        }
    }

    /**
     * Receives the scroll dy and expands only from the collapsed state when dy is positive.
     */
    private fun expandToolbar(alignVertical: Int) {
        binding.motionLayout.apply {
            if (currentState == R.id.collapsed && alignVertical > 0) {
                transitionToState(R.id.expanded)
            }
        }
    }

    /**
     * Receives the scroll dy and collapses only from the expanded state when dy is negative.
     */
    private fun collapseToolbar(alignVertical: Int) {
        binding.motionLayout.apply {
            if (currentState == R.id.expanded && alignVertical < 0) {
                transitionToState(R.id.collapsed)
            }
        }
    }

    /**
     * Receives the absolute vertical offset and resets the motion transition when the list is back
     * at the very top (offset 0).
     */
    private fun resetToolbar(alignVertical: Int) {
        binding.motionLayout.apply {
            if (alignVertical == 0) {
                setTransition(R.id.animationMotion)
            }
        }
    }

    /**
     * When the cart button is visible, the catalog's bottom padding becomes the button height plus
     * both vertical margins once it is laid out, so the last items are not hidden. Example: height
     * 56 px, bottom margin 16 px and top margin 0 give 72 px. When the button is hidden, the
     * padding goes back through applyInsets.
     */
    private fun updateCartPadding(isCartButtonVisible: Boolean) {
        if (isCartButtonVisible) {
            binding.btnToCart.doOnLayout { view ->
                binding.rvCatalog.updatePadding(
                    bottom = view.height + view.marginBottom + view.marginTop
                )
            }
        } else {
            binding.rvCatalog.applyInsets {
                setPadding(0, 0, 0, 0)
            }
        }
    }

    /**
     * Turns the adapter direction into a scroll sign that flips for right-to-left layouts.
     * Example: NEXT gives -1 in LTR and 1 in RTL.
     */
    private fun computeDirection(direction: CategoryAdapter.Direction): Int {
        val configuration = requireContext().resources.configuration
        val isRTL = configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        return when (direction) {
            CategoryAdapter.Direction.NEXT -> if (isRTL) 1 else -1
            CategoryAdapter.Direction.PREVIOUS -> if (isRTL) -1 else 1
        }
    }

    private fun createScrollListener() = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Only a user drag turns listening back on, so a settle or fling caused by a
            // programmatic jump does not.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !isScrollListening) {
                isScrollListening = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // dy drives expanding and collapsing, while the absolute offset drives the reset at
            // the top.
            syncSelectedCategory(recyclerView.layoutManager)
            expandToolbar(dy)
            collapseToolbar(dy)
            resetToolbar(recyclerView.computeVerticalScrollOffset())
        }
    }

    private fun attachBottomSheet() {
        // The sheet starts hidden with zero peek and skipCollapsed set, so it moves straight
        // between hidden and expanded.
        bottomSheetBehavior = BottomSheetBehavior.from(binding.layoutRatingOrder.bottomSheet).apply {
            state = BottomSheetBehavior.STATE_HIDDEN
            peekHeight = 0
            skipCollapsed = true
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Hiding the sheet also removes its container from the layout. bindScoreOrder
                    // triggers this when a rating is chosen.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        binding.ratingContainer.makeGone()
                    }
                }
            })
        }
    }

    private fun openParentBonuses() {
        parentFragment?.doWithMainScreen { it.openBonuses() }
    }

    private fun onProductSelected(productId: Int) {
        // The dialog receives this fragment's canonical class name next to the product arguments.
        val dialog = CartItemDialog()
        val cartItemArgs = CartItemArgs(productId, null, true, null)
        dialog.arguments = CartItemDialog.createArguments(
            cartItemArgs,
            HomeFragment::class.java.canonicalName ?: ""
        )
        dialog.show(childFragmentManager, "CartItemDialog")
    }

    private fun showDishSearch() {
        DishSearchDialog
            .newInstance()
            .show(childFragmentManager, "ru.goulash.losossirTAG.SEARCH.DISH")
    }

    private fun showSortDialog() {
        SortCatalogDialog
            .newInstance()
            .show(childFragmentManager, "ru.goulash.losossirTAG.SORT.CATALOG")
    }

    override fun showDeliveryTimeModal(
        deliveryType: DeliveryOption.DeliveryType,
        deliveryDate: Date?,
        deliveryTime: Int?,
        displayTimeZone: String?,
    ) {
        // Skipped when the delivery info line is gone, which submitCurrentOrders causes whenever
        // current orders exist.
        if (binding.tvDeliveryInfo.visibility == View.GONE) return

        // The delivery type is passed by its ordinal, so the dialog depends on the enum's
        // declaration order.
        DeliveryTimeModal.newInstance(deliveryType.ordinal, deliveryDate, deliveryTime, displayTimeZone)
            .also {
                it.show(childFragmentManager, "DeliveryTimeModal")
                // The presenter is told about every dismissal, the same as for the other modals.
                it.setOnDismissAction { presenter.onDialogDismissed() }
            }
    }

    override fun setCategories(categories: List<CategoryItem>) {
        categoryAdapter.submitList(categories)
    }

    override fun submitCurrentOrders(orders: List<CurrentOrder>) {
        // The delivery info line and the current orders list are never visible together.
        binding.tvDeliveryInfo.isVisible = orders.isEmpty()
        binding.rvCurrentOrders.isVisible = orders.isNotEmpty()

        // A new horizontal layout manager is set on each call with two or more orders. With zero
        // or one order, the existing manager stays.
        if (orders.size > 1) {
            binding.rvCurrentOrders.layoutManager =
                object : LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false) {}
        }

        currentOrdersAdapter.submitList(orders)
    }

    override fun showStories(stories: List<Story>, isHasUserYearReview: Boolean) {
        val currentList = buildList {
            // The year-review story is placed at index 0, which shifts the positions of all other
            // stories by one.
            if (isHasUserYearReview) {
                add(Story(UserYearReviewFragment.getPreviewFilePath(), null, ""))
            }

            addAll(stories)
        }

        binding.rvStories.apply {
            isVisible = currentList.isNotEmpty()
        }

        // The scroll to the first story runs after the list diff is committed.
        storiesAdapter.submitList(currentList) {
            binding.rvStories.scrollToItem(0)
        }
    }

    /**
     * The presenter library calls this to get the presenter. Ids absent from the arguments reach
     * setInitialTarget as Int.MIN_VALUE. When arguments are null, no target is set.
     */
    @ProvidePresenter
    fun providePresenter(): HomePresenter {
        if (arguments != null) {
            val categoryId = requireArguments().getInt("ru.goulash.losossirCATALOG.CATEGORY_ID", Int.MIN_VALUE)
            val productId = requireArguments().getInt("ru.goulash.losossirCATALOG.PRODUCT_ID", Int.MIN_VALUE)
            presenter.setInitialTarget(categoryId, productId)
        }
        return presenter
    }

    override fun showBonusProgress(bonusesPercent: Int, sizeOfBonuses: Int) {
        // The dismiss action set next records the overlay as shown in app settings.
        rootHolder.show(bonusesPercent, sizeOfBonuses)

        rootHolder.setOnDismissAction {
            appSettings().setBonusProgressShown(true)
        }

        val recyclerView = binding.rvCatalog
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Any vertical movement in either direction dismisses the overlay, and the
                    // listener removes itself so this happens once.
                    if (dy != 0) {
                        recyclerView.removeOnScrollListener(this)
                        rootHolder.dismiss()
                    }
                }
            }
        )
    }

    override fun setCategoriesList(catalog: List<CatalogItem>) {
        // The empty-catalog layout is shown exactly when the submitted catalog is empty.
        setEmptyCatalogVisible(catalog.isEmpty())

        catalogAdapter.submitCatalog(catalog)
    }

    override fun openPageCatalog(
        pageId: Int,
        pageIdArray: IntArray,
    ) {
        router().navigateTo(AppRouter.pagesScreen(pageId, pageIdArray))
    }

    override fun openCategoryOrProduct(
        categoryId: Int?,
        productId: Int?,
    ) {
        // A product id takes precedence over a category id. With both null, nothing happens.
        val items = catalogAdapter.currentList
        if (items.isNotEmpty()) {
            when {
                productId != null -> scrollToProduct(categoryId, productId)
                categoryId != null -> scrollToCategoryOnLayout(categoryId)
            }
        } else {
            // When the catalog is still empty, the request is repeated on the first insertion, but
            // only if the catalog list already has an adapter.
            binding.rvCatalog.adapter?.let { adapter ->
                // Repeats the request once the catalog is loaded
                adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                    override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                        adapter.unregisterAdapterDataObserver(this)
                        openCategoryOrProduct(categoryId, productId)
                    }
                })
            }
        }
    }

    override fun showStopList(stopList: List<StopListNewDialog.Stop>) {
        val dialog = StopListNewDialog.newInstance(stopList, false)
        dialog.setOnDismissAction { presenter.onDialogDismissed() }
        // Shown on the activity's fragment manager rather than the child one, unlike the other
        // dialogs here.
        dialog.show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    override fun setPlaceholderVisible(show: Boolean) {
        val placeHolder = binding.layoutPlaceholder

        // Showing takes effect immediately. Hiding takes effect immediately only when catalog
        // items already exist. Otherwise it waits for the first insertion into the category strip.
        if (show || catalogAdapter.currentList.isNotEmpty()) {
            placeHolder.root.isVisible = show
        } else {
            categoryAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    categoryAdapter.unregisterAdapterDataObserver(this)
                    placeHolder.root.isVisible = show
                }
            })
        }
    }

    override fun setConnectionErrorVisible(show: Boolean) {
        binding.layoutConnectionError.internetConnectionError.isVisible = show
    }

    override fun setAddress(street: String, number: String) {
        // A comma is added to the street only when a house number follows. Example: street X with
        // number 12 shows "X," and "12". An empty number also hides its view.
        binding.tvAddressStreet.text = if (number.isNotEmpty()) "$street," else street
        binding.tvAddressNumber.apply {
            isVisible = number.isNotEmpty()
            text = number
        }
    }

    override fun showCheckAddress(cityName: String, isSelfDelivery: Boolean) {
        // The address is rebuilt from the displayed street text, which may include the comma added
        // by setAddress.
        val address = AddressFormatter.format(
            requireContext(),
            cityName,
            binding.tvAddressStreet.text.toString()
        )

        val dialog = CheckAddressModal.newInstance(
            address,
            binding.tvAddressNumber.text.toString(),
            isSelfDelivery
        )

        dialog.show(childFragmentManager, "CheckAddressModal")
        dialog.setOnDismissAction {
            presenter.onDialogDismissed()
        }
        // A false result from the address check opens the delivery address screen. The listener is
        // tied to this fragment's lifecycle.
        childFragmentManager.setFragmentResultListener(
            CheckAddressModal.REQUEST_KEY, this
        ) { _, bundle ->
            if (!bundle.getBoolean(CheckAddressModal.RESULT_KEY)) {
                openDeliveryAddress()
            }
        }
    }

    override fun showNewUpdateDialog() {
        NewUpdateHomeDialog
            .newInstance("catalog_main")
            .also {
                it.show(childFragmentManager, "NewUpdateHomeDialog")
                it.setOnDismissAction { presenter.onDialogDismissed() }

                // The dialog is recorded as shown when it opens, before the user answers.
                appSettings().setUpdateDialogShown()
            }

        childFragmentManager.setFragmentResultListener(
            NewUpdateHomeDialog.REQUEST_KEY, this
        ) { _, bundle ->
            val wantUpdate = bundle.getBoolean(NewUpdateHomeDialog.RESULT_KEY)
            if (wantUpdate) {
                openStoreUpdate()
            }
        }
    }

    override fun onCartUpdated(cart: Cart) {
        // The loading state is applied on every update. Count, total and minimum-amount progress
        // change only when the cart has items.
        val needToShowCart = cart.items.isNotEmpty()

        binding.btnToCart.apply {
            setLoading(cart.isUpdating)

            if (needToShowCart) {
                setCartItemCount(cart.itemCount)
                setTotalAmount(cart.totalAmount)

                // Minimum-amount rules apply only to delivery. Any other type clears the progress
                // to zero.
                if (cart.deliveryType == DeliveryOption.DeliveryType.DELIVERY) {
                    val rules = priceCalculator.getMinimumAmountRules(cart)
                    val preferredRule = priceCalculator.findRule(rules, cart.totalAmount)

                    setMinimumAmount(
                        priceCalculator.getMinimumAmount(
                            requireContext(),
                            preferredRule,
                            cart.totalAmount
                        )
                    )
                } else {
                    setAmountProgress(0f, 0f)
                }
            }
        }

        // Visibility changes first, then the catalog padding follows the button.
        setCartButtonVisible(needToShowCart)
        updateCartPadding(needToShowCart)
    }

    override fun showBonuses(model: BonusesModel) {
        with(binding.bonusesView) {
            // A disabled model hides the view. An authorized user sees the bonus text for the
            // forecast amount, where a non-numeric amount counts as 0. Others get empty text and
            // the register prompt.
            if (model.isEnabled.not()) {
                makeGone()
            } else {
                val eventText = if (model.isAuthorized) {
                    val forecast = model.bonusesAmount.toIntOrNull() ?: 0

                    DeclensionUtils.getBonusesText(forecast)
                } else {
                    ""
                }

                setText(eventText)

                setShowRegisterBonus(model.isAuthorized.not())

                makeVisible()
            }
        }

        // The bonus view's visibility and width changed, so the address margins are recomputed.
        updateBonusesPosition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the presenter already exists when the base class
        // and providePresenter need it.
        getComponent(AppComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        presenter.onViewPaused()
    }

    override fun onStart() {
        super.onStart()

        presenter.onViewStarted()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupClickListeners()
        setupLists()

        // A 30 dp elevation draws the error and empty overlays above the rest of the screen.
        binding.layoutConnectionError.internetConnectionError.elevation = dpToPx(30)
        binding.layoutEmptyCatalog.root.elevation = dpToPx(30)
    }

    override fun showRatingOrder(scoreOrderInfo: ScoreOrderInfo) {
        // Attaches the bottom sheet before binding, because the rating bar listener in
        // bindScoreOrder uses bottomSheetBehavior.
        attachBottomSheet()
        bindScoreOrder(scoreOrderInfo)

        binding.ratingContainer.makeVisible()
        val recyclerView = binding.rvCatalog
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The first downward scroll (dy greater than 0) expands the sheet, and the
                    // listener removes itself after that.
                    if (dy > 0) {
                        recyclerView.removeOnScrollListener(this)
                        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        )
    }

    override fun setToggleIcon(enabled: Boolean) {
        val drawable = ContextCompat.getDrawable(
            requireContext(),
            if (enabled) R.drawable.ic_menu_enabled else R.drawable.ic_menu_disabled
        )
        binding.ivMenu.setImageDrawable(drawable)
    }

    override fun getLayoutId(): Int? = R.layout.fragment_home_new

    override fun showDeliveryInfo(
        deliveryType: DeliveryOption.DeliveryType,
        deliveryDate: Date?,
        deliveryTime: Int?,
        displayTimeZone: String?,
    ) {
        binding.tvDeliveryInfo.apply {
            // Shown only while the current orders list is gone.
            isVisible = binding.rvCurrentOrders.isGone

            // Text and icon are updated only when a date is present. Otherwise the previous text
            // stays.
            if (deliveryDate != null) {
                val info = DeliveryInfo(
                    deliveryType,
                    deliveryDate,
                    deliveryTime,
                    displayTimeZone,
                )
                text = info.getTitle(requireContext())

                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    this,
                    info.getIcon(requireContext()),
                    null,
                    null,
                    null
                )
            }
        }
    }

    override fun applyInsets() {
        binding.run {
            // Each of the four views gets the same applyInsets block, which sets zero padding.
            root.applyInsets {
                setPadding(0, 0, 0, 0)
            }

            rvCatalog.applyInsets {
                setPadding(0, 0, 0, 0)
            }

            btnToCart.applyInsets {
                setPadding(0, 0, 0, 0)
            }

            layoutRatingOrder.root.applyInsets {
                setPadding(0, 0, 0, 0)
            }
        }
    }
}

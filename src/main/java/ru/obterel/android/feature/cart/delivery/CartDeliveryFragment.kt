/*
 * Shows the delivery cart screen: the cart list, a card summing grouped extra products,
 * recommended products, delivery terms and a payment button with the total. The presenter drives
 * it through the view callbacks, which fill adapters and toggle visibility, loading and
 * clickability. User actions such as swipes, taps and adapter callbacks go back to the presenter.
 * Dialogs and the embedded bonuses and promocodes fragment are hosted in childFragmentManager, and
 * their answers come back as fragment results. Injection in onCreate must come before the
 * presenter or the adapters built from it are used.
 */
package ru.obterel.android.feature.cart.delivery

import adapters.CartAdapter
import adapters.CartDividerDelegate
import adapters.CartProductDelegate
import adapters.CartSpaceDelegate
import adapters.RecommendedAdapter
import adapters.TermsAdapter
import analytics.AnalyticsEvent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import base.BaseScreenFragment
import args.CartItemArgs
import entities.Cart
import delivery.DeliveryOption
import cartmodel.ProductGroup
import clearcart.ClearCartDialog
import com.google.android.material.chip.Chip
import databinding.FragmentCartDeliveryBinding
import databinding.ProductChipBinding
import decoration.SpaceItemDecoration
import deliveryterms.DeliveryTermsDialog
import deliveryterms.DeliveryTermsProvider
import di.AppComponent
import extensions.animateShow
import extensions.hide
import extensions.show
import utils.DeclensionUtils as PriceFormatter
import javax.inject.Inject
import kotlin.math.max
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.CartDeliveryView
import com.github.terrakok.cicerone.Router
import catalog.CartModifierItem as Modifier
import entities.CartItem as Product
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.feature.cart.delivery.dialog.additional.CartAdditionalDialog
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment.ViewType
import ru.obterel.android.feature.catalog.screens.item.CartItemDialog
import base.viewBinding
import dev.chrisbanes.insetter.applyInsetter

class CartDeliveryFragment : BaseScreenFragment(), CartDeliveryView {

    override val layoutId: Int?
        get() = R.layout.fragment_cart_delivery

    @Inject
    lateinit var appRouter: Router

    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: CartDeliveryPresenter

    private val binding by viewBinding(FragmentCartDeliveryBinding::bind)

    /**
     * Built on first access; tapping a cart product opens the item dialog with its modifiers and
     * the mutability flag from the row.
     */
    private val cartAdapter by lazy {
        CartAdapter(
            CartProductDelegate { itemId: Int, mods: List<Modifier>?, isMutableItem: Boolean ->
                showCartItemDialog(itemId, mods, isMutableItem)
            },
            CartSpaceDelegate(),
            CartDividerDelegate()
        )
    }

    private val termsAdapter by lazy {
        TermsAdapter(presenter::onDeliveryTermsClick)
    }

    private val deliveryTermsProvider by lazy { DeliveryTermsProvider() }

    /**
     * The three callbacks add a recommended product, remove it, and open its details as a
     * non-mutable recommended item.
     */
    private val recommendedAdapter by lazy {
        RecommendedAdapter(
            { product: Product -> addRecommendedProduct(product) },
            { product: Product -> removeProduct(product) },
            { productId: Int ->
                showCartItemDialog(productId, isMutableItem = false, isRecommendedProduct = true)
            }
        )
    }

    @ProvidePresenter
    fun providePresenter(): CartDeliveryPresenter = presenter

    /**
     * Injection runs before super.onCreate so that providePresenter, which returns the injected
     * field, has a value when the presenter is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        if (hasComponent(AppComponent::class.java)) {
            getComponent(AppComponent::class.java).inject(this)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBonusesAndPromocodes()
        initView()
    }

    /**
     * Registers a result listener on this fragment's child manager before showing the dialog; the
     * cart is cleared only when the returned bundle holds true under the result key.
     */
    override fun showClearCartDialog() {
        ClearCartDialog.newInstance().apply {
            this@CartDeliveryFragment.childFragmentManager.setFragmentResultListener(
                "ru.goulash.losossir.request_key",
                this@CartDeliveryFragment
            ) { _, bundle ->
                if (bundle.getBoolean("result_key")) {
                    presenter.confirmClearCart()
                }
            }
        }.show(childFragmentManager, "ClearCartDialog")
    }

    /**
     * The grey background is set only when the presenter reports no additional products; when
     * there are some, the background is removed and the card animates in.
     */
    override fun setCartItems(items: List<ProductGroup>) {
        val additionalProductButton = binding.additionalCard
        if (presenter.hasAdditionalProducts(items)) {
            additionalProductButton.background = null
            additionalProductButton.animateShow()
        } else {
            additionalProductButton.setBackgroundResource(R.drawable.background_additional_product_grey)
        }

        showCartItems(items)
    }

    /**
     * Showing the overlay also leaves the screen through router.exit(); hiding it only sets GONE.
     */
    override fun setOverlayVisible(value: Boolean) {
        binding.selectProductOverlay.root.visibility = if (value) View.VISIBLE else View.GONE
        if (value) {
            router.exit()
        }
    }

    /**
     * Delivery terms are refreshed only for the DELIVERY type; for other types the terms list is
     * left as it was.
     */
    override fun renderCart(cart: Cart) {
        binding.paymentAmount.text = PriceFormatter.formatPrice(cart.totalAmount)
        setPaymentLoading(cart.isUpdating)
        if (cart.deliveryType == DeliveryOption.DeliveryType.DELIVERY) {
            updateDeliveryTerms(cart)
        }
    }

    override fun navigateToCatalog() {
        appRouter.navigateTo(AppRouter.catalog())
    }

    override fun setRecommendedProducts(items: List<Product>) {
        binding.recommendedTitle.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        binding.recommendedRecycler.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        recommendedAdapter.setItems(items)
    }

    /**
     * Returns early once detached, then posts to the UI thread, because this callback may arrive
     * off the main thread; an empty list hides the cart list and disables payment.
     */
    override fun onCartUpdated(items: List<Any>, itemId: Int?) {
        if (activity == null) return
        requireActivity().runOnUiThread {
            if (items.isEmpty()) {
                binding.cartRecycler.hide()
                binding.paymentLayout.isEnabled = false
            } else {
                binding.paymentLayout.isEnabled = true
                binding.cartRecycler.show()
            }
            cartAdapter.setItems(items)
        }
    }

    override fun showDeliveryTermsDialog(cart: Cart) {
        DeliveryTermsDialog.newInstance(deliveryTermsProvider.getTerms(cart))
            .show(childFragmentManager, "ru.goulash.losossir.DeliveryTermsDialog")
    }

    /**
     * The listener is registered before the forced dialog opens, so a success result reaches the
     * presenter; the dialog is never given an argument here.
     */
    override fun showAdditionalProducts() {
        childFragmentManager.setFragmentResultListener("isSuccessAdditionalKey", viewLifecycleOwner) { _, bundle ->
            if (bundle.getBoolean("isSuccessAdditionalArg")) {
                presenter.onAdditionalSuccess(null)
            }
        }
        showAdditionalDialog(true)
    }

    override fun onRecommendedProductRemoved(productId: Int) {
        recommendedAdapter.removeItem(productId)
    }

    /**
     * Writes the same isClickable flag as setPaymentLoading, so whichever runs last decides
     * whether payment can be tapped.
     */
    override fun setLoadingState(value: Boolean) {
        binding.loadingOverlay.root.visibility = if (value) View.VISIBLE else View.GONE
        binding.paymentLayout.isClickable = !value
    }

    override fun setupInsets() {
        super.setupInsets()
        binding.title.applyInsetter { type(statusBars = true) { padding() } }
        binding.paymentLayout.applyInsetter { type(navigationBars = true) { padding() } }
        // Keeps the scrollable content above the keyboard
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { view, insets ->
            view.setPaddingRelative(
                view.paddingStart,
                view.paddingTop,
                view.paddingEnd,
                max(
                    0,
                    insets.getInsets(WindowInsetsCompat.Type.ime()).bottom - (binding.root.height - view.bottom)
                )
            )
            // Insets are returned unconsumed so other listeners still receive them.
            insets
        }
    }

    /**
     * Bonuses and promo events are offered together only when the bonus system is on and the
     * loyalty account has a personId; every other case shows promo events alone.
     */
    private fun initBonusesAndPromocodes() {
        val viewType = if (state().isBonusSystemEnabled) {
            if (state().loyaltyInfo?.account?.personId != null) {
                ViewType.XOR_BONUSES_AND_PROMOEVENTS
            } else {
                ViewType.ONLY_PROMOEVENTS
            }
        } else {
            ViewType.ONLY_PROMOEVENTS
        }

        childFragmentManager.beginTransaction()
            .replace(
                R.id.container_bonuses_and_promocodes_fragment,
                BonusesAndPromocodesFragment.newInstance(viewType),
                "Tag"
            )
            .commit()

        // The child fragment reports loading, which drives the shared loading overlay, and an
        // overlap in pixels, which scrolls the page by that amount.
        BonusesAndPromocodesFragment.setLoadingListener(childFragmentManager, this) { isLoading: Boolean ->
            setLoadingState(isLoading)
        }
        BonusesAndPromocodesFragment.setOverlappingListener(childFragmentManager, this) { overlap: Int ->
            scrollCartBy(overlap)
        }
    }

    /**
     * Chips are rebuilt from scratch on each call. Example: groups priced 150.0 and 0.0 sum to
     * 150.0 and show the formatted price, while an all-zero sum shows the empty-price text.
     */
    private fun showCartItems(items: List<ProductGroup>) {
        binding.additionalChips.removeAllViews()
        if (items.isNotEmpty()) {
            items.forEach { binding.additionalChips.addView(createProductChip(it)) }
            var price = 0.0
            items.forEach { price += it.price }
            binding.additionalPrice.text = if (price > 0) getString(
                R.string.cart_delivery_screen_screen_payment_goods_price,
                PriceFormatter.formatPrice(price)
            ) else getString(R.string.cart_delivery_screen_payment_products_price_is_empty)
            binding.additionalCard.show()
        } else {
            binding.additionalCard.hide()
        }
    }

    /**
     * The bold span runs from the end of the name to the end of the text, so for a group "Rolls"
     * with quantities 2 and 1 the text is "Rolls 3" and only " 3" is bold.
     */
    private fun createProductChip(group: ProductGroup): Chip {
        val chip = ProductChipBinding
            .inflate(LayoutInflater.from(context), binding.additionalChips, false)
            .root

        val countItems = group.items.sumOf { it.quantity }
        val text = SpannableString(group.name + " " + countItems)
        text.setSpan(
            StyleSpan(Typeface.BOLD),
            group.name.length,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        chip.text = text
        // Chips are display only, not clickable and disabled.
        chip.isClickable = false
        chip.isEnabled = false
        return chip
    }

    private fun removeProduct(product: Product) {
        presenter.removeProduct(product)
    }

    private fun initView() {
        with(binding) {
            selectProductOverlay.message.setText(R.string.fragment_cart_delivery_screen_select_product)
            title.setOnClickListener { router.exit() }
            title.setOnActionClickListener {
                analytics.logEvent(AnalyticsEvent.CLEAR_CART)
                presenter.clearCart()
            }
            paymentLayout.setOnClickListener { openCheckout() }
            with(cartRecycler) {
                layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
                adapter = cartAdapter
                // A swiped row is looked up by its adapter position; only Product rows are sent
                // for removal, and dividers or spaces are ignored.
                ItemTouchHelper(object : SwipeToDeleteCallback(requireContext()) {
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        val item = cartAdapter.items[viewHolder.bindingAdapterPosition]
                        if (item is Product) {
                            removeProduct(item)
                        }
                    }
                }).attachToRecyclerView(cartRecycler)
            }

            with(recommendedRecycler) {
                // Vertical scrolling is turned off so that the enclosing scroll view scrolls the
                // recommendations with the rest of the page.
                layoutManager = object : LinearLayoutManager(requireContext()) {
                    override fun canScrollVertically(): Boolean = false
                }
                adapter = recommendedAdapter
            }

            // Keeps the grown cart list in view while recommendations are shown below it
            cartRecycler.addOnLayoutChangeListener { _, left, _, _, bottom, _, _, _, oldBottom ->
                if (oldBottom < bottom && oldBottom != 0 && recommendedRecycler.visibility == View.VISIBLE) {
                    scrollView.smoothScrollTo(left, bottom, 0)
                }
            }
            // The card opens the additional dialog non-forced, after logging and notifying the
            // presenter.
            additionalCard.setOnClickListener {
                analytics.logEvent(AnalyticsEvent.ADDITIONAL_PRODUCT)
                presenter.openAdditional()
                showAdditionalDialog(false)
            }
            paymentLayout.backgroundTintList = AppCompatResources.getColorStateList(
                requireContext(),
                R.color.cart_red_button_color_tint
            )
            setupDeliveryTermsRecycler()
        }
    }

    /**
     * Scrolls the page by the overlap reported by the bonuses fragment; a negative value scrolls
     * up.
     */
    private fun scrollCartBy(overlap: Int) {
        val scrollView = binding.scrollView
        scrollView.scrollY = scrollView.scrollY + overlap
    }

    private fun addRecommendedProduct(product: Product) {
        presenter.addRecommendedProduct(product)
    }

    private fun setupDeliveryTermsRecycler() {
        with(binding.deliveryTermsRecycler) {
            adapter = termsAdapter
            // Horizontal swiping is allowed only with more than one term, and PagerSnapHelper
            // snaps to one term at a time.
            layoutManager = object : LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false) {
                override fun canScrollHorizontally(): Boolean = itemCount > 1
            }
            addItemDecoration(
                SpaceItemDecoration(
                    startSpace = resources.getDimensionPixelSize(R.dimen.screen_padding_side_product_page),
                    addFirstAndLastSpaces = true
                )
            )
            PagerSnapHelper().attachToRecyclerView(this)
        }
    }

    private fun showAdditionalDialog(isForced: Boolean) {
        CartAdditionalDialog
            .newInstance(isForced)
            .show(childFragmentManager, "dialogAdditionalCart")
    }

    /**
     * The caller's canonical class name is passed to the dialog, with an empty string if there is
     * none; the dialog is shown with an empty tag.
     */
    private fun showCartItemDialog(
        itemId: Int,
        mods: List<Modifier>? = null,
        isMutableItem: Boolean,
        isRecommendedProduct: Boolean = false
    ) {
        CartItemDialog().apply {
            setArguments(
                CartItemDialog.createArguments(
                    CartItemArgs(
                        itemId,
                        mods,
                        isMutableItem,
                        null,
                        isRecommendedProduct = isRecommendedProduct
                    ),
                    CartDeliveryFragment::class.java.canonicalName ?: ""
                )
            )
        }.show(childFragmentManager, "")
    }

    private fun updateDeliveryTerms(cart: Cart) {
        // Only the trailing terms that do not apply to the current total are shown
        val availableTerms = deliveryTermsProvider.getTerms(cart).takeLastWhile { term ->
            !term.appliesTo(cart.totalAmount)
        }
        termsAdapter.setTerms(availableTerms, cart.totalAmount)
    }

    /**
     * The title and amount become INVISIBLE rather than GONE, so the button keeps its size while
     * the progress indicator shows.
     */
    private fun setPaymentLoading(isLoading: Boolean) {
        binding.paymentLayout.isClickable = !isLoading
        binding.paymentTitle.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        binding.paymentAmount.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
        binding.paymentProgress.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun openCheckout() {
        presenter.openCheckout()
    }
}

/*
 * Drives the checkout confirmation screen as the Moxy view of CartConfirmationPresenter. The
 * presenter pushes state into the layout through the view callbacks: payment type, cart totals,
 * delivery time, address, loading and errors. Taps, child-dialog results and payment activity
 * results go back to the presenter. Dependencies are injected in onCreate before anything reads
 * them. Child dialogs answer through fragment result listeners registered against the view
 * lifecycle. Payment screens answer through onActivityResult. The local router only backs out,
 * while the global appRouter replaces the whole stack with the main screen.
 */
package ru.obterel.android.feature.cart.confirmation

import android.widget.Toast
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import app.base.BaseFragment2
import databinding.FragmentCartConfirmationBinding
import base.viewBinding
import com.google.android.gms.wallet.PaymentData
import dev.chrisbanes.insetter.applyInsetter
import androidx.appcompat.content.res.AppCompatResources
import deliveryterms.DeliveryTermsProvider
import deliveryterms.DeliveryTermsDialog
import di.ActivityComponent
import di.CheckoutComponent
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Named
import model.Address
import entities.Cart
import model.CompensationItem
import delivery.DeliveryOption
import model.PaymentMethodDefs
import models.User
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.CartConfirmationView
import models.PaymentCard
import models.PaymentType
import ru.obterel.android.MainActivity
import ru.obterel.android.R
import ru.obterel.android.AppRouter as Screens
import ru.obterel.android.feature.cart.confirmation.dialog.address.AddressesConfirmationDialog
import ru.obterel.android.feature.cart.confirmation.dialog.card.ChooseCardFragment
import ru.obterel.android.feature.cart.confirmation.dialog.closestself.DeliveryClosestSelfDialog
import ru.obterel.android.feature.cart.confirmation.dialog.compensation.CompensationDialog
import ru.obterel.android.feature.cart.confirmation.dialog.payment.CartPaymentFragment
import ru.obterel.android.feature.cart.confirmation.dialog.sbp.SbpPaymentDialog
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment
import ru.obterel.android.view.activity.PaymentActivity
import ru.obterel.android.view.component.design_system.GoulashButton
import ru.obterel.android.view.dialog.StopListDialog
import savedpayment.SavedPaymentKind
import stoplist.StopListNewDialog
import timepicker.DeliveryTimeDialog
import extensions.hide
import extensions.show
import notification.Messenger
import utils.DateFormatter
import utils.DateUtils
import utils.PaymentDataConverter
import utils.DeclensionUtils as PriceFormatter
import com.github.terrakok.cicerone.Router

/**
 * Holds no cart state of its own apart from progressLocked; everything shown is what the presenter
 * last pushed through the CartConfirmationView callbacks.
 */
class CartConfirmationFragment: BaseFragment2(), CartConfirmationView {

    /**
     * Filled by Dagger and handed to Moxy through providePresenter, so it must be injected before
     * Moxy asks for it.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: CartConfirmationPresenter

    /**
     * Screen-local navigation, used only to leave this screen from the toolbar.
     */
    @Inject
    lateinit var router: Router
    /**
     * The GLOBAL router swaps the root screen, which drops the checkout flow entirely (see
     * openMain and openOrder).
     */
    @Inject
    @field:Named(ActivityComponent.GLOBAL)
    lateinit var appRouter: Router

    /**
     * While true, showProgress(false) is ignored, so the progress overlay cannot be hidden;
     * showProgress(true) still works.
     */
    private var progressLocked = false

    /**
     * Bound to the fragment view, so it may only be touched between view creation and view
     * destruction.
     */
    private val binding by viewBinding(FragmentCartConfirmationBinding::bind)

    @ProvidePresenter
    fun providePresenter(): CartConfirmationPresenter = presenter

    override fun getLayoutId(): Int? = R.layout.fragment_cart_confirmation

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection happens before super.onCreate so that presenter and routers are already set
        // when base-class creation runs; reading a lateinit field earlier throws
        // UninitializedPropertyAccessException.
        getComponent(CheckoutComponent::class.java)
            .inject(this)
        super.onCreate(savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners come first, then result listeners tied to viewLifecycleOwner so they are
        // dropped with the view, then the optional bonuses block.
        setupClickListeners()
        setupResultListeners()
        setupBonusesFragment()
    }

    /**
     * Each row has a title and a subtitle view; both get the same handler so the whole row
     * responds to taps.
     */
    private fun setupClickListeners() {
        with(binding) {
            toolbar.setOnClickListener { router.exit() }
            tvDeliveryTime.setOnClickListener { presenter.onTimeSelectionClick() }
            timeSelectionSubtitle.setOnClickListener { presenter.onTimeSelectionClick() }
            tvPaymentType.setOnClickListener { openPaymentDialog() }
            paymentSelectionSubtitle.setOnClickListener { openPaymentDialog() }
            tvAddress.setOnClickListener { presenter.onAddressClick() }
            addressSelectionSubtitle.setOnClickListener { presenter.onAddressClick() }
            btnConfirmOrder.setOnClickListener { presenter.confirmOrder() }
            // The compensation dialog is opened directly from the fragment instead of through the
            // presenter, and is dismissible by the user.
            cartPayByCompensation.setOnClickListener {
                CompensationDialog().apply {
                    isCancelable = true
                }.show(childFragmentManager, "")
            }
            cntrPaidDelivery.setOnClickListener { presenter.onPaidDeliveryClick() }
        }
    }

    private fun setupResultListeners() {
        // Keys match the request keys the child dialogs use; registering on childFragmentManager
        // works because these dialogs are shown with childFragmentManager.
        childFragmentManager.setFragmentResultListener(CartPaymentFragment.CHOOSE_PAYMENT_TYPE_DIALOG, viewLifecycleOwner) { _, bundle ->
            println("setFragmentResultListener ChooseCardFragment")
            val type = bundle.getParcelable<PaymentType>(CartPaymentFragment.EXTRA_PAYMENT_TYPE)
            // A missing parcelable reaches the presenter as null here, unlike the card listener
            // below, which returns early.
            presenter.onPaymentTypeSelected(type)
        }

        childFragmentManager.setFragmentResultListener(ChooseCardFragment.CHOOSE_CARD_DIALOG, viewLifecycleOwner) { _, bundle ->
            val card = bundle.getParcelable<PaymentCard>(ChooseCardFragment.CHOOSE_CARD) ?: return@setFragmentResultListener
            presenter.onCardSelected(card = card)
        }
    }

    private fun setupBonusesFragment() {
        // The bonuses fragment is added only when the presenter reports bonuses as visible. Using
        // replace keeps a single instance in the container even when the view is recreated.
        if (!presenter.isBonusesHidden()) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.bonuses_and_promoevents_fragment,
                    BonusesAndPromocodesFragment.newInstance(BonusesAndPromocodesFragment.ViewType.ONLY_BONUSES),
                    "SeparateBonusesAndPromoevents.TAG",
                )
                .commit()

            // The overlapping callback is registered with an empty body.
            BonusesAndPromocodesFragment.setOverlappingListener(childFragmentManager, this) { }
            binding.paymentBonusesContainer.show()
        } else {
            binding.paymentBonusesContainer.hide()
        }
    }

    /**
     * Step order matters: the subtitle is hidden first so updateCashDeliveryInfo can re-show it,
     * and updateUndefinedPaymentState runs after setupEmailField and the title so it can override
     * both.
     */
    override fun showPaymentType(currentPaymentType: PaymentType, cart: Cart, cards: List<User.PayCard>, userEmail: String) {
        binding.tvPaymentType.text = resolvePaymentTitle(currentPaymentType, cards)
        binding.paymentSelectionSubtitle.hide()

        setupEmailField(currentPaymentType, userEmail)
        updateCashDeliveryInfo(cart, currentPaymentType)
        updateUndefinedPaymentState(currentPaymentType)
        updatePaymentButton(currentPaymentType)
    }

    /**
     * Saved kinds get richer titles and fall back to type.title. A SAVED_CARD whose id equals
     * presenter.selectedCardId() is formatted with its brand and number; no match gives the plain
     * title. SAVED_SBP uses the selected bank name when present.
     */
    private fun resolvePaymentTitle(type: PaymentType, cards: List<User.PayCard>): String {
        return when (type.savedKind) {
            SavedPaymentKind.SAVED_CARD -> {
                val card = cards.firstOrNull { it.id == presenter.selectedCardId() } ?: return type.title
                requireContext().getString(R.string.payment_saved_card, card.brand, card.number)
            }
            SavedPaymentKind.SAVED_SBP -> presenter.selectedSbpBank()?.bankName?.let {
                requireContext().getString(R.string.payment_sbp_bank, it)
            } ?: type.title
            null -> type.title
        }
    }

    private fun setupEmailField(type: PaymentType, orderEmail: String) {
        if (isEmailRequired(type)) {
            binding.emailET.show()
            binding.emailET.addTextWatcher {
                presenter.onEmailChanged(it.toString())
            }
            binding.emailET.setText(orderEmail)
        } else {
            binding.emailET.hide()
        }
    }

    /**
     * True for every code except CASH and CASHLESS, so UNDEFINED also counts as needing an email;
     * callers exclude UNDEFINED on their own.
     */
    private fun isEmailRequired(paymentType: PaymentType?) =
        paymentType?.code != PaymentMethodDefs.PaymentMethodKind.CASH.value &&
                paymentType?.code != PaymentMethodDefs.PaymentMethodKind.CASHLESS.value

    private fun updateCashDeliveryInfo(cart: Cart, type: PaymentType) {
        // The bonuses subtitle appears only for cash paid on courier delivery; for any other
        // combination it stays hidden from showPaymentType.
        if (type.code == PaymentMethodDefs.PaymentMethodKind.CASH.value && cart.deliveryType == DeliveryOption.DeliveryType.DELIVERY) {
            showBonusesSubtitle()
        }
    }

    private fun showBonusesSubtitle() = with(binding) {
        paymentSelectionSubtitle.show()
        paymentSelectionSubtitle.setTextColor(ContextCompat.getColor(binding.root.context, R.color.text_default))
        // A count of 0 picks the "free" wording; any other count is formatted with formatPrice
        // into the alternative string.
        val bonusesCount = presenter.getBonusesCount()
        if (bonusesCount == 0) {
            paymentSelectionSubtitle.text = getString(R.string.bonus_subtitle_free)
        } else {
            paymentSelectionSubtitle.text = getString(R.string.bonus_subtitle_with_bonuses, PriceFormatter.formatPrice(bonusesCount))
        }
    }

    private fun updateUndefinedPaymentState(type: PaymentType) {
        // UNDEFINED replaces the resolved title with the choose-payment prompt and hides the email
        // field setupEmailField may have just shown.
        if (type.code == PaymentMethodDefs.PaymentMethodKind.UNDEFINED.value) {
            binding.tvPaymentType.text = getString(R.string.choose_payment_type)
            binding.emailET.hide()
        }
    }

    private fun updatePaymentButton(type: PaymentType) = with(binding) {
        // SBP gets its own icon, tint, background and proceed-to-payment label; every other code
        // clears the icon with resource 0 and uses the primary background and confirm label.
        if (type.code == PaymentMethodDefs.PaymentMethodKind.SBP.value) {
            btnConfirmOrder.setStartIconDrawable(R.drawable.ic_sbp)
            btnConfirmOrder.setStartIconTint(GoulashButton.IconTint.Default)
            btnConfirmOrder.setBackgroundTintList(
                AppCompatResources.getColorStateList(
                    requireContext(),
                    R.color.sbp_payment_button_background
                )
            )
            btnConfirmOrder.setText(getString(R.string.cart_proceed_to_payment))
        } else {
            btnConfirmOrder.setStartIconDrawable(0)
            btnConfirmOrder.setBackgroundTintList(
                AppCompatResources.getColorStateList(
                    requireContext(),
                    R.color.bg_primary
                )
            )
            btnConfirmOrder.setText(getString(R.string.cart_confirm_order))
        }
    }

    override fun showEmailError(emptyEmail: Boolean) {
        // emptyEmail picks which of the two error strings is shown.
        val error = if (emptyEmail) {
            getString(R.string.payment_incorrect_email1)
        } else {
            getString(R.string.payment_incorrect_email)
        }

        binding.emailET.setErrorState(true)
        // Uses the default toTop = false, so the scroll aligns to the bottom edge of the email
        // field.
        binding.emailET.scrollToView()
        binding.emailET.error = error
    }

    override fun openCardPayment(bankInvoiceId: String, url: String) {
        // Started from the fragment, so the outcome comes back to onActivityResult under
        // PaymentActivity.getRequestCode().
        PaymentActivity.start(
            fragment = this,
            url = url,
            qrUrl = null,
            bankInvoiceId = bankInvoiceId
        )
    }

    override fun showPaymentError() {
        // Reuses the payment subtitle row as an error line in the button_process colour.
        binding.paymentSelectionSubtitle.show()
        binding.paymentSelectionSubtitle.text = getString(R.string.choose_payment_bonuses_info)
        binding.paymentSelectionSubtitle.setTextColor(
            ContextCompat.getColor(
                binding.root.context,
                R.color.button_process
            )
        )
    }

    override fun setConfirmEnabled(
        isEnabled: Boolean,
        type: DeliveryOption.DeliveryType?,
        paymentTypeModel: PaymentType
    ) {
        binding.btnConfirmOrder.isEnabled = isEnabled
        // The email field is visible only while confirmation is enabled, the method needs an email
        // and the code is not UNDEFINED; disabling the button therefore also hides the field.
        val isEmailRequired = isEnabled && isEmailRequired(paymentTypeModel) &&
                paymentTypeModel.code != PaymentMethodDefs.PaymentMethodKind.UNDEFINED.value
        binding.emailET.isGone = !isEmailRequired
    }

    override fun openMain() {
        // newRootScreen replaces the whole back stack, so the user cannot return to checkout with
        // Back.
        appRouter.newRootScreen(Screens.mainScreen())
    }

    override fun onOrderDraftFailed() {
        showError(R.string.cart_order_draft)
    }

    override fun openOrder(orderNumber: Int?) {
        // Opens main with the SHOW_ORDER deep-link action; orderNumber is passed through even when
        // null.
        appRouter.newRootScreen(Screens.mainScreen(MainActivity.DeepLinkAction.SHOW_ORDER, orderNumber))
    }

    override fun openSbpPayment(url: String, qrUrl: String?, bankInvoiceId: String?, bankCachedPackage: String?) {
        // A QR URL means the in-app SBP dialog, with a missing bank package passed as an empty
        // string. Without one, the flow falls back to PaymentActivity, whose result is handled
        // like card payment in onActivityResult.
        if (qrUrl != null) {
            SbpPaymentDialog.newInstance(url, qrUrl, bankCachedPackage ?: "")
                .show(childFragmentManager, "ru.goulash.losossir_sbp_payment_dialog")
        } else {
            PaymentActivity.start(
                fragment = this,
                url = url,
                qrUrl = qrUrl,
                bankInvoiceId = bankInvoiceId
            )
        }
    }

    override fun showCompensationOption(canUseCompensation: Boolean) {
        if (canUseCompensation) {
            binding.cartPayByCompensation.show()
        } else {
            binding.cartPayByCompensation.hide()
        }
    }

    override fun showCompensations(compensation: List<CompensationItem>) {
        // Posted to the UI thread so it touches the views correctly even when called from another
        // thread.
        requireActivity().runOnUiThread {
            if (compensation.isNotEmpty()) {
                // Only the first compensation is auto-selected and shown. For a list [A, B], A's
                // id goes to the presenter and the button text is compensation_text formatted with
                // A's title and amount.
                val firstCompensation = compensation[0]
                presenter.onCompensationSelected(firstCompensation.id)
                binding.cartPayByCompensation.text = String.format(
                    getString(R.string.compensation_text),
                    firstCompensation.title,
                    firstCompensation.amount
                )
            } else {
                binding.cartPayByCompensation.setText(R.string.compensation_hint)
            }
        }
    }

    override fun showStopList(stopList: List<StopListNewDialog.Stop>, isCartEmpty: Boolean) {
        // Shown on the activity's fragment manager rather than childFragmentManager; the second
        // argument is true while the cart still has items.
        StopListNewDialog.newInstance(stopList, !isCartEmpty)
            .show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    override fun renderCart(cart: Cart, type: DeliveryOption.DeliveryType?) {
        // If a view holds focus, focus is cleared first and showCart is posted as a later
        // main-looper message, so the rebuild happens after the focus change is handled. Otherwise
        // the cart renders immediately.
        val currentFocus = requireActivity().currentFocus
        if (currentFocus != null) {
            currentFocus.clearFocus()
            Handler(Looper.getMainLooper()).post {
                showCart(cart, type)
            }
        } else showCart(cart, type)
    }

    override fun showAddressConfirmation(address: Address) {
        val dialog = AddressesConfirmationDialog.newInstance(address)
        dialog.show(childFragmentManager, "AddressesConfirmationDialog")
    }

    override fun showLoading(show: Boolean) {
        // Shimmer and scroll content are mutually exclusive: one is shown while the other is
        // hidden.
        if (show) {
            binding.shimmerBlock.layoutShimmer.startShimmer()
            binding.shimmerBlock.layoutShimmer.show()
            binding.scrollView.hide()
        } else {
            binding.shimmerBlock.layoutShimmer.stopShimmer()
            binding.shimmerBlock.layoutShimmer.hide()
            binding.scrollView.show()
        }
    }

    override fun showDeliveryTerms(cart: Cart) {
        // Terms are built locally from the cart by DeliveryTermsProvider, not requested from the
        // presenter.
        val terms = DeliveryTermsProvider().getTerms(cart)
        val dialog = DeliveryTermsDialog.newInstance(terms)

        dialog.show(childFragmentManager, "ru.goulash.losossir.DeliveryTermsDialog")
    }

    override fun showNotice() {
        Messenger.showMessage(this, getString(R.string.cart_notice), Toast.LENGTH_SHORT)
    }

    override fun showCardChooser(key: String, gateway: String) {
        // The chosen card returns through the CHOOSE_CARD_DIALOG result listener set up in
        // setupResultListeners.
        val dialog = ChooseCardFragment.newInstance(key, gateway)
        dialog.isCancelable = true
        dialog.show(childFragmentManager, "choose_card")
    }

    override fun showStopListDialog() {
        val stopListDialog = StopListDialog()
        // true leaves checkout by replacing the root with main; false retries confirmOrder with
        // the current cart.
        stopListDialog.setResultListener { isOpenMenu ->
            if (isOpenMenu) {
                openMain()
            } else {
                presenter.confirmOrder()
            }
        }
        stopListDialog.show(childFragmentManager, "")
    }

    override fun showAddressError() {
        binding.addressSelectionSubtitle.show()
        binding.addressSelectionSubtitle.text = getString(R.string.editing_order_subtitle_active)
        binding.addressSelectionSubtitle.setTextColor(
            ContextCompat.getColor(
                binding.root.context,
                R.color.button_process
            )
        )
    }

    override fun showTimeChanged(
        message: String?,
        type: DeliveryOption.DeliveryType?,
        date: Date?,
        gtoken: String?,
        paymentCard: PaymentCard?,
        displayTimeZone: String?
    ) {
        // The dialog is not cancelable, so the user must pick a button. The body says "deliver"
        // for DELIVERY and "prepare" otherwise. Time wording comes from formatDeliveryTime with a
        // null interval, so it is date-based. Agreeing re-runs confirmOrder; declining only
        // closes.
        AlertDialog.Builder(requireContext())
            .setTitle(message)
            .setMessage(
                String.format(
                    "Сможем %s %s",
                    if (type == DeliveryOption.DeliveryType.DELIVERY) "доставить" else "приготовить",
                    formatDeliveryTime(date, null, displayTimeZone)
                )
            )
            .setCancelable(false)
            .setPositiveButton("СОГЛАСЕН") { _, _ -> presenter.confirmOrder() }
            .setNegativeButton("Не согласен", null)
            .create()
            .show()
    }

    override fun showTimePicker(
        minDate: Date,
        currentCartDate: Date?,
        isDelivery: Boolean,
        isRestaurant: Boolean,
        displayTimeZone: String?
    ) {
        // Not cancelable, so the picker can only close through its own actions.
        val dialog = DeliveryTimeDialog().apply {
            arguments = DeliveryTimeDialog.createArguments(
                minDate,
                currentCartDate,
                isDelivery,
                isRestaurant,
                displayTimeZone
            )
            isCancelable = false
        }

        dialog.show(childFragmentManager, "")
        // Called after show so the presenter receives a dialog that is already attached to
        // childFragmentManager.
        presenter.onTimeDialogShown(dialog)
    }

    override fun showDeliveryTime(cart: Cart) {
        // Picks which time to display when deliveryDate is set. deliveryDate is used only if it
        // differs from nearestDate, is at least 60000 ms later (a null nearestDate counts as 0)
        // and is not 0. Example: nearest 12:00, delivery 12:00:30 differs by 30000 ms, so nearest
        // is shown; delivery 12:05 is shown as is.
        with(cart) {
            if (deliveryDate != null) {
                if (nearestDate != deliveryDate) {
                    // The !! is needed because deliveryDate is a property of Cart and cannot be
                    // smart-cast after the null check.
                    if (deliveryDate!!.time - (nearestDate?.time ?: 0L) >= 60000) {
                        if (deliveryDate?.time != 0L) {
                            binding.tvDeliveryTime.text = formatDateTime(deliveryDate, displayTimeZone)
                        } else {
                            binding.tvDeliveryTime.text = formatDateTime(nearestDate, displayTimeZone)
                        }
                    } else {
                        binding.tvDeliveryTime.text = formatDateTime(nearestDate, displayTimeZone)
                    }
                } else {
                    binding.tvDeliveryTime.text = formatDateTime(nearestDate, displayTimeZone)
                }
                // Courier delivery shows a link-coloured call-to-action under the time; SELF
                // renames the toolbar and hides the subtitle.
                if (deliveryType == DeliveryOption.DeliveryType.DELIVERY) {
                    binding.timeSelectionSubtitle.text = getString(R.string.address_outside_cta)
                    binding.timeSelectionSubtitle.setTextColor(
                        ContextCompat.getColor(
                            binding.root.context,
                            R.color.gv_common_link
                        )
                    )
                    binding.timeSelectionSubtitle.show()
                } else if (deliveryType == DeliveryOption.DeliveryType.SELF) {
                    binding.toolbar.setTitleText(getString(R.string.cart_restaurant_order))
                    binding.timeSelectionSubtitle.hide()
                }
            } else if (deliveryType == DeliveryOption.DeliveryType.SELF_CAR && selfCarInfo != null) {
                binding.timeSelectionSubtitle.text = selfCarInfo
                binding.timeSelectionSubtitle.show()
                binding.timeSelectionSubtitle.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context,
                        R.color.text_default
                    )
                )
                binding.tvDeliveryTime.text = requireActivity().getString(R.string.cart_immediately)
            } else {
                binding.timeSelectionSubtitle.hide()
                // Any other combination without a date shows a dash and no subtitle.
                binding.tvDeliveryTime.text = "-"
            }
        }
    }

    override fun showAddress(
        title: String,
        city: String,
        subtitle: String?,
        isPrivateHouse: Boolean?,
        isSelfOrderType: Boolean
    ) {
        with(binding) {
            // An empty city yields just the title; see formatAddress.
            tvAddress.text = formatAddress(city, title)

            // The subtitle row is shown when either flag applies, and the private-house text takes
            // precedence over the given subtitle.
            if (isPrivateHouse == true || !subtitle.isNullOrEmpty()) {
                addressSelectionSubtitle.show()
                addressSelectionSubtitle.text =
                    if (isPrivateHouse == true) getString(R.string.address_private_house) else subtitle
                addressSelectionSubtitle.setTextColor(
                    ContextCompat.getColor(
                        binding.root.context,
                        R.color.text_default
                    )
                )
            } else addressSelectionSubtitle.hide()

            // The restaurant icon is set for self orders; nothing here sets the drawables for
            // other order types.
            if (isSelfOrderType)
                tvAddress.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_restaurant_h16, 0, 0, 0
                )
        }
    }

    override fun showClosestSelfDialog() {
        val dialog = DeliveryClosestSelfDialog.newInstance()
        dialog.isCancelable = false
        dialog.show(childFragmentManager, "ru.goulash.losossir.DeliveryClosestSelfDialog")
    }

    override fun showProgress(value: Boolean) {
        // With progressLocked set, hide requests return early while show requests still go
        // through.
        if (progressLocked && !value) return
        binding.progress.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The PaymentActivity result with RESULT_OK asks the presenter to check status under the
        // "card online" label; any other result hides progress and shows the status error.
        if (requestCode == PaymentActivity.getRequestCode()) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.checkPaymentStatus("card online")
            } else {
                showProgress(false)
                showError(R.string.check_status_pay_error)
            }
        } else if (requestCode == 42) {
            if (resultCode == Activity.RESULT_OK) {
                val paymentData = PaymentData.getFromIntent(data!!)!!
                val paymentDataJson = paymentData.toJson()
                val translatedStatus = PaymentDataConverter.convert(paymentDataJson)
                presenter.onPaymentDataReceived(translatedStatus)
            } else {
                showProgress(false)
                showError(R.string.check_status_pay_error)
            }
        }
    }

    private fun openPaymentDialog() {
        // The selected type returns through the CHOOSE_PAYMENT_TYPE_DIALOG listener.
        CartPaymentFragment().apply {
            isCancelable = true
        }.show(childFragmentManager, "cart_payment")
    }

    /**
     * Each optional row (bonuses gained, discount, bonuses lost, paid delivery) is shown only when
     * its value is positive, and is hidden otherwise along with its title.
     */
    private fun showCart(cartModel: Cart, deliveryType: DeliveryOption.DeliveryType?) {
        with(binding) {
            purchasedAmountTitle.visibility = View.VISIBLE
            purchasedAmountTitle.text = PriceFormatter.formatPrice(cartModel.purchasedAmount)

            if (cartModel.bonusesGained > 0) {
                // The count is used both as the plural quantity and as the format argument.
                bonusesGained.text = resources.getQuantityString(
                    R.plurals.wearable_steps,
                    cartModel.bonusesGained,
                    cartModel.bonusesGained
                )
                bonusesGained.show()
                bonusesGainedTitle.show()
            } else {
                bonusesGained.hide()
                bonusesGainedTitle.hide()
            }

            // Discount plus the first compensation amount; for example a discount of 100 with a
            // compensation of 50 shows 150 in the discount row.
            val compensationSum = cartModel.discount + cartModel.getCompensationAmount()
            if (compensationSum > 0f) {
                discountSize.show()
                discountSizeTitle.show()
                discountSize.text = PriceFormatter.formatPrice(compensationSum)
            } else {
                discountSize.hide()
                discountSizeTitle.hide()
            }

            if (cartModel.bonusesLost > 0) {
                val points = cartModel.bonusesLost
                bonusesLose.text = resources.getQuantityString(
                    R.plurals.wearable_steps,
                    points,
                    points
                )
                bonusesLose.show()
                bonusesLoseTitle.show()
            } else {
                bonusesLose.hide()
                bonusesLoseTitle.hide()
            }

            confirmationDetailsBonusesTxt.visibility = View.GONE

            totalAmount.text = PriceFormatter.formatPrice(cartModel.total)

            // A null delivery cost counts as 0. The cost is waived when a positive threshold
            // exists and orderSum reaches it. Example: cost 199 with threshold 1500 shows nothing
            // at orderSum 1600 and 199 at orderSum 1200.
            var actualPaidDeliveryCost = cartModel.deliveryCost ?: 0.0
            val paidDeliveryFreeThresholdToUse = cartModel.freeDeliveryThreshold
            if (paidDeliveryFreeThresholdToUse != null && paidDeliveryFreeThresholdToUse > 0 &&
                cartModel.orderSum >= paidDeliveryFreeThresholdToUse) {
                actualPaidDeliveryCost = 0.0
            }

            // The paid-delivery row is only for courier delivery, even if a cost is set for other
            // types.
            if (actualPaidDeliveryCost > 0.0 && cartModel.deliveryType == DeliveryOption.DeliveryType.DELIVERY) {
                cntrPaidDelivery.show()
                paidDeliveryText.text = PriceFormatter.formatPrice(actualPaidDeliveryCost)
            } else {
                cntrPaidDelivery.hide()
            }
        }
    }

    /**
     * Mirrors showCompensations by taking only the first compensation, with 0 for an empty list.
     */
    private fun Cart.getCompensationAmount(): Float {
        return if (compensations.isEmpty()) {
            0f
        } else {
            compensations[0].amount
        }
    }

    private fun formatAddress(city: String, street: String): String {
        // Without a city, only the street text is returned; otherwise the formatted city prefix
        // comes before it.
        return if (city.isEmpty()) {
            street
        } else {
            "${getString(R.string.string_street_format, city)} $street"
        }
    }

    /**
     * Returns "" for a null date. A non-null interval gives an approximate wording with it / 60
     * minutes (integer division, so 90 becomes 1). Otherwise the day is described as today,
     * tomorrow or a dotted day.month.
     */
    private fun formatDeliveryTime(
        date: Date?,
        interval: Int?,
        timeZone: String?
    ): String {
        if (date == null) {
            return ""
        }

        val isToday = DateUtils.isToday(date, timeZone)
        // Shifting the date back 24 hours and testing for today detects tomorrow: today 10:00 with
        // a date of tomorrow 18:00 gives today 18:00, so isTomorrow is true.
        val isTomorrow = DateUtils.isToday(Date(date.time - 24 * 60 * 60 * 1000), timeZone)

        val time = DateFormatter.formatDate(DateFormatter.DateFormat.TIME_24H, date, timeZone)

        return interval?.let {
            "≈ ${
                resources.getQuantityString(
                    R.plurals.wearable_minutes,
                    it / 60,
                    it / 60
                )
            }, к $time"
        } ?: if (isToday) {
            "Сегодня, к $time"
        } else if (isTomorrow) {
            "Завтра, к $time"
        } else {
            "${DateFormatter.formatDate(DateFormatter.DateFormat.DATE_DAY_MONTH_DOTTED, date, timeZone)} к $time"
        }
    }

    /**
     * Combines the weekday/full-month date with 24-hour time and upper-cases only the first
     * character, using Locale.ROOT, so the rest keeps the formatter's casing.
     */
    private fun formatDateTime(
        date: Date?,
        timeZone: String?
    ): String {
        if (date == null) {
            return ""
        }

        val time = DateFormatter.formatDate(DateFormatter.DateFormat.TIME_24H, date, timeZone)

        return String.format(
            "%s %s",
            DateFormatter.formatDate(DateFormatter.DateFormat.DATE_DAY_OF_WEEK_DAY_FULL_MONTH, date, timeZone),
            time
        ).replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
        }
    }

    /**
     * Posted so the scroll runs after pending layout. top and bottom are the view's coordinates
     * relative to its parent, which match the scroll content only when the view is a direct child.
     */
    private fun View.scrollToView(toTop: Boolean = false) {
        if (toTop) {
            binding.scrollView.post { binding.scrollView.scrollTo(0, this.top) }
        } else {
            binding.scrollView.post { binding.scrollView.scrollTo(0, this.bottom) }
        }
    }

    override fun setupInsets() {
        super.setupInsets()
        with(binding) {
            // The submit area is padded by the navigation bar insets on all sides, keeping the
            // confirm button above the system navigation.
            submitLayout.applyInsetter {
                type(navigationBars = true) {
                    padding(left = true, top = true, right = true, bottom = true)
                }
            }
            // The toolbar takes status bar padding on every side except the bottom, so its content
            // sits below the status bar.
            toolbar.applyInsetter {
                type(statusBars = true) {
                    padding(left = true, top = true, right = true, bottom = false)
                }
            }
        }
    }
}

/*
 * Shows the tip entry screen for an order: the user types an amount, picks a payment method and
 * pays, and the fragment forwards each choice to the presenter. The presenter drives the view back
 * through TipsView, calling showPaymentTypes, openUrl for a web payment, startPayment for Google
 * Pay and onPaymentCompleted. Google Pay readiness is checked once in onCreate, and the result is
 * passed to the presenter. The awaitingPayment flag is shared by startPayment, setProgressVisible
 * and onActivityResult. It keeps the progress overlay visible from the moment the Google Pay sheet
 * opens until its result arrives.
 */
package ru.obterel.android.feature.order.tips

import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.android.gms.common.api.ApiException
import databinding.FragmentOrderTipsBinding
import di.OrderComponent
import utils.KeyboardUtils
import utils.PaymentRequestBuilder
import utils.PaymentDataConverter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import base.BaseFragment
import base.viewBinding
import java.lang.ref.WeakReference
import java.util.Locale
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import model.PaymentMethodDefs
import models.PaymentType as PaymentTypeModel
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.feature.cart.confirmation.dialog.card.ChooseCardFragment
import ru.obterel.android.view.activity.PaymentActivity
import com.github.terrakok.cicerone.Router

/**
 * Фрагмент выбора типа и размера чаевых
 */
class TipsFragment : BaseFragment(), TipsView {
    private val binding: FragmentOrderTipsBinding
            by viewBinding(FragmentOrderTipsBinding::bind)

    /**
     * Built in onCreate with production wallet options; both the readiness check and
     * loadPaymentData use it.
     */
    lateinit var mPaymentsClient: PaymentsClient
    /**
     * Stays false until the readiness task finishes, so payment types shown before then leave out
     * Google Pay.
     */
    private var isGooglePayReady: Boolean = false
    /**
     * Set once the Google Pay sheet is opened and cleared when its result arrives; while it is
     * true, requests to hide the progress are ignored.
     */
    private var awaitingPayment: Boolean = false

    override fun getLayoutId(): Int? = R.layout.fragment_order_tips

    @Inject
    lateinit var router: Router

    private var chooseCardDialog: WeakReference<ChooseCardFragment>? = null

    @Inject
    @InjectPresenter
    lateinit var presenter: TipsPresenter

    @ProvidePresenter
    fun providePresenter(): TipsPresenter {
        // A missing order id becomes Int.MIN_VALUE, and missing types become null. Each parcelable
        // must be a PaymentTypeModel, or the cast throws.
        presenter.setOrder(
                requireArguments().getInt("ru.goulash.losossir.extra.ORDER_ID", Int.MIN_VALUE),
                requireArguments().getParcelableArray("ru.goulash.losossir.extra.TYPES")
                        ?.map { it as PaymentTypeModel }
        )
        return presenter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // providePresenter returns the injected presenter field, so injection has to happen before
        // super.onCreate creates the presenter.
        getComponent(OrderComponent::class.java).injectTipsFragment(this)
        super.onCreate(savedInstanceState)

        // production environment, light theme
        val walletOptions =
                Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                        .setTheme(WalletConstants.THEME_LIGHT)
                        .build()

        mPaymentsClient = Wallet.getPaymentsClient(
                requireActivity(),
                walletOptions
        )
        checkGooglePayReady()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.let {
            it.toolbar.backButton.setOnClickListener {
                router.exit()
            }
            it.toolbar.title.text = getString(R.string.to_tip)
            // The label starts at "0" plus the currency sign, matching an empty input.
            it.tipsAmount.text = String.format(Locale.getDefault(), "%d \u20BD", 0)

            it.payButton.setOnClickListener {
                // Both arguments are null here; the Google Pay path later calls pay with the
                // converted token JSON instead.
                presenter.pay(null, null)
            }

            it.tipsInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val amountText = s.toString()
                    // Empty text, non-digits or values beyond Int range all give 0, which disables
                    // the pay button. For example, "150" sets the amount to 150, enables the
                    // button and shows "150" with the currency sign.
                    val amount = try {
                        Integer.parseInt(amountText)
                    } catch (e: NumberFormatException) {
                        0
                    }
                    presenter.setAmount(amount)
                    binding.payButton.isEnabled = amount > 0
                    binding.tipsAmount.text =
                            String.format(Locale.getDefault(), "%d \u20BD", amount)
                }
            })

            it.tipsInput.isFocusableInTouchMode = true
            it.tipsInput.requestFocus()
            val weak = WeakReference(binding)
            // The 400 ms delay lets the view settle before the keyboard opens. The weak reference
            // skips the call if the binding is gone by then.
            it.tipsInput.postDelayed({ weak.get()?.let { activity?.let(KeyboardUtils::showKeyboard) } }, 400)
        }
    }

    override fun setProgressVisible(value: Boolean) {
        // While the Google Pay sheet is pending, a hide request from the presenter would drop the
        // overlay too early, so it is ignored.
        if (awaitingPayment && !value) {
            return
        }
        binding.progress.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun showPaymentTypes(types: List<PaymentMethodDefs>, currentType: PaymentMethodDefs?) {
        if (types.isNotEmpty()) {
            binding.paymentTypes.removeAllViews()
            // The listener is detached before the buttons are rebuilt, so checking the current
            // type below does not call setPaymentType again.
            binding.paymentTypes.setOnCheckedChangeListener(null)
            binding.paymentTypes.visibility = View.VISIBLE
            types.forEachIndexed { index, type ->
                val view = requireActivity().layoutInflater.inflate(
                        R.layout.layout_payment_type,
                        binding.paymentTypes,
                        false
                )
                val radioButton = view as RadioButton
                if (type.kind === PaymentMethodDefs.PaymentMethodKind.GOOGLE_PAY) {
                    if (isGooglePayReady) {
                        radioButton.setText(R.string.payment_google_pay)
                    } else {
                        // If Google Pay is not ready, its entry is skipped entirely, so button
                        // ids, which are taken from list indices, can have gaps.
                        return@forEachIndexed
                    }
                } else {
                    radioButton.text = type.title
                }
                // The tag carries the method kind as a string; the checked-change listener reads
                // it to tell the presenter which type was picked.
                radioButton.tag = type.kind.toString()
                radioButton.id = index
                if (type.kind === currentType?.kind) {
                    binding.payButton.text = type.title
                    radioButton.isChecked = true
                }
                binding.paymentTypes.addView(radioButton)
            }
            // The button shows the Google Pay label only when the current type is Google Pay;
            // otherwise it shows the generic pay label.
            binding.payButton.setText(
                    if (currentType?.kind !== PaymentMethodDefs.PaymentMethodKind.GOOGLE_PAY) {
                        R.string.action_tipsfragment_pay
                    } else {
                        R.string.payment_google_pay
                    }
            )
            binding.paymentTypes.setOnCheckedChangeListener { group, checkedId ->
                val radio = group?.findViewById<View>(checkedId) ?: return@setOnCheckedChangeListener
                presenter.setPaymentType(
                        radio.tag.toString()
                )
                binding.payButton.setText(if (radio.tag.toString() == "google_pay") R.string
                        .payment_google_pay else R.string.action_tipsfragment_pay)
                group.invalidate()
            }

            binding.paymentTypes.updateButtons()
        } else {
            binding.paymentTypes.visibility = View.GONE
        }
    }

    override fun openUrl(url: String) {
        // The web payment result comes back to onActivityResult under PaymentActivity's request
        // code.
        PaymentActivity.start(this, url, null, null)
    }

    override fun onPaymentCompleted(orderId: Int) {
        // Dismisses the card dialog only if the weak reference still holds it, then drops the
        // reference before moving to the receipt.
        chooseCardDialog?.get()?.dismiss()
        chooseCardDialog = null
        router.navigateTo(AppRouter.tipsReceipt(orderId))
    }

    private fun checkGooglePayReady() {
        // If the builder yields no request, no check runs and Google Pay stays unavailable.
        val isReadyToPayJson = PaymentRequestBuilder.isReadyToPayRequest() ?: return
        val request = IsReadyToPayRequest.fromJson(
                isReadyToPayJson.toString()
        )
        val task = mPaymentsClient.isReadyToPay(request)
        task.addOnCompleteListener(this::onReadyToPayResult)
    }

    private fun onReadyToPayResult(task: Task<Boolean>) {
        isGooglePayReady = try {
            // A null result or an ApiException both count as not ready.
            task.getResult(ApiException::class.java) ?: false
        } catch (e: ApiException) {
            false
        }

        presenter.setGooglePayReady(isGooglePayReady)
    }

    override fun startPayment(request: String) {
        val paymentDataRequest = PaymentDataRequest.fromJson(request)
        AutoResolveHelper.resolveTask(
                mPaymentsClient.loadPaymentData(paymentDataRequest),
                requireActivity(),
                PAYMENT_REQUEST_CODE
        )
        // The flag is set after the sheet is launched, so the progress stays on screen until
        // onActivityResult clears it.
        awaitingPayment = true
        setProgressVisible(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // A web payment that is not confirmed hides the progress and shows a failure toast; a
            // confirmed one hands control to the presenter.
            requestCode == PaymentActivity.getRequestCode() -> {
                when (resultCode) {
                    Activity.RESULT_OK -> presenter.onPaymentConfirmed()
                    else -> {
                        awaitingPayment = false
                        setProgressVisible(false)
                        Toast.makeText(activity, getString(R.string.payment_failed),
                                Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
            requestCode == PAYMENT_REQUEST_CODE -> {
                // The flag is cleared first so that the presenter, or the cancel branch, can hide
                // the progress again.
                awaitingPayment = false
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // On RESULT_OK the intent is expected to carry PaymentData; the payment
                        // token JSON is converted and sent to the presenter as the first argument
                        // of pay.
                        val paymentData = PaymentData.getFromIntent(data!!)!!
                        val json = PaymentDataConverter.convert(
                                paymentData.toJson()
                        )
                        presenter.pay(json, null)
                    }
                    else -> {
                        setProgressVisible(false)
                        Toast.makeText(activity, getString(R.string.payment_failed),
                                Toast.LENGTH_LONG)
                                .show()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Identifies the Google Pay sheet result in onActivityResult, separately from
         * PaymentActivity's code.
         */
        private const val PAYMENT_REQUEST_CODE = 42
    }
}

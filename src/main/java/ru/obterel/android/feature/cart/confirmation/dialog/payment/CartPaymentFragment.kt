/*
 * Lists payment types in a bottom sheet and returns the chosen one as a fragment result. onCreate
 * injects the presenter, builds a production Wallet payments client and checks asynchronously
 * whether the device can pay, then passes that answer to presenter.setReadyToPay. The presenter
 * pushes item lists back through showPaymentItems and reports a selection through
 * onPaymentTypeSelected. Cash with delivery first opens CartChangeRedesignDialog and returns only
 * after that dialog answers. Other choices return at once, and cancelling returns null.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.payment

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseBottomSheet
import base.viewBinding
import checkout.CartPaymentView
import checkout.PaymentTypesAdapter
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import databinding.FragmentCartPaymentBinding
import di.CheckoutComponent
import extensions.hide
import extensions.show
import models.PaymentItem
import models.PaymentType
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import delivery.DeliveryOption
import model.PaymentMethodDefs
import ru.obterel.android.R
import utils.PaymentRequestBuilder

class CartPaymentFragment : BaseBottomSheet(),CartPaymentView {


    @Inject
    @InjectPresenter
    lateinit var presenter: CartPaymentPresenter

    private val binding:FragmentCartPaymentBinding by viewBinding(FragmentCartPaymentBinding::bind)

    /**
     * onCreate assigns this before calling checkReadyToPay, and that ordering is what the non-null
     * assertion there relies on.
     */
    private var paymentsClient:PaymentsClient?=null

    /**
     * The adapter is lazy so that it is created after injection, when
     * presenter::onPaymentItemClick can bind to the injected presenter.
     */
    private val paymentAdapter by lazy { PaymentTypesAdapter(presenter::onPaymentItemClick) }


    /**
     * Determine the user's ability to pay with a payment method supported by the API and configured in the current activity.
     */
    private fun checkReadyToPay() {
        // When the builder yields null, no request is made and setReadyToPay is never called.
        val readyToPayJSON = PaymentRequestBuilder.isReadyToPayRequest() ?: return

        val request = IsReadyToPayRequest.fromJson(readyToPayJSON.toString())

        val readyToPayTask = paymentsClient!!.isReadyToPay(request)
        // The listener runs when the task completes, after onCreate has returned.
        readyToPayTask.addOnCompleteListener { task ->
            val isReadyToPay = try {
                // A null result and an ApiException both count as not ready. Other exception types
                // are not caught here.
                task.getResult(ApiException::class.java) ?: false
            } catch (e: ApiException) {
                false
            }
            presenter.setReadyToPay(isReadyToPay)
        }
    }

    @ProvidePresenter
    fun providePresenter():CartPaymentPresenter{
        return presenter
    }



    override fun showPaymentItems(paymentItems: List<PaymentItem>, indexUpdate: List<Int>) {
        // An empty list swaps the recycler for the empty placeholder.
        if(paymentItems.isEmpty()) {
            binding.paymentTypesEmpty.show()
            binding.recycler.hide()
        }
        else {
            binding.paymentTypesEmpty.hide()
            binding.recycler.show()
            // The adapter receives a mutable copy of the items. Then only the listed rows are
            // refreshed: for example, indexUpdate [0, 2] re-binds rows 0 and 2.
            paymentAdapter.setItems(paymentItems.toMutableList())
            if (indexUpdate.isNotEmpty())
                for (index in indexUpdate) {
                    paymentAdapter.notifyItemChanged(index)
                }
        }
    }

    override fun onPaymentTypeSelected(paymentType: PaymentType?,deliveryType: DeliveryOption.DeliveryType?) {
        if (PaymentMethodDefs.PaymentMethodKind.fromCode(paymentType?.code) == PaymentMethodDefs.PaymentMethodKind.CASH && deliveryType==DeliveryOption.DeliveryType.DELIVERY) {
            // This listener is tied to this sheet's lifecycle and ignores the bundle it receives.
            // It forwards paymentType only once the change dialog posts to
            // CART_CHANGE_REQUEST_KEY.
            parentFragmentManager.setFragmentResultListener(CART_CHANGE_REQUEST_KEY, this) { _, _ ->
                setFragmentResult(CHOOSE_PAYMENT_TYPE_DIALOG, bundleOf(
                    EXTRA_PAYMENT_TYPE to paymentType
                ))
                dismiss()
            }
            CartChangeRedesignDialog.create().show(
                parentFragmentManager,
                CART_CHANGE_DIALOG_REDESIGN_TAG
            )
        } else {
            // Every other combination, including a null paymentType, returns the choice
            // immediately.
            setFragmentResult(CHOOSE_PAYMENT_TYPE_DIALOG, bundleOf(
                EXTRA_PAYMENT_TYPE to paymentType
            ))
            dismiss()
        }
    }

    override fun showProgress(value: Boolean) {
        binding.relativeLayout1.root.visibility = if(value) View.VISIBLE else View.GONE
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_cart_payment
    }

    override fun onCancel(dialog: DialogInterface) {
        // A null result lets the listener tell a cancelled sheet apart from a real selection.
        setFragmentResult(CHOOSE_PAYMENT_TYPE_DIALOG, bundleOf(
            EXTRA_PAYMENT_TYPE to null
        ))
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireComponent(CheckoutComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        // The client uses the production environment with the light theme, and checkReadyToPay
        // depends on it.
        paymentsClient=
            Wallet.getPaymentsClient(requireActivity(),
                Wallet.WalletOptions.Builder()
                    .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                    .setTheme(WalletConstants.THEME_LIGHT)
                    .build())
        checkReadyToPay()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.run {
            recycler.run {
                // The list is laid out vertically and not reversed.
                layoutManager=LinearLayoutManager(requireContext(),RecyclerView.VERTICAL,false)
                adapter=paymentAdapter
            }
        }

    }

    companion object Factory{
        /**
         * The change dialog must post its result under this key for the cash-delivery path to
         * finish.
         */
        const val CART_CHANGE_REQUEST_KEY = "ru.goulash.losossirCart.Change.REQUEST.KEY"
        private const val CART_CHANGE_DIALOG_REDESIGN_TAG = "ru.goulash.losossirCart.Change.Redesign"
        const val CHOOSE_PAYMENT_TYPE_DIALOG = "ru.goulash.losossir.CHOOSE_PAYMENT_TYPE_DIALOG"
        const val EXTRA_PAYMENT_TYPE = "ru.goulash.losossir.PAYMENT_TYPE"
    }
}

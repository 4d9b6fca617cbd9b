/*
 * A Moxy presenter and view contract for paying a tip on an order. The caller first calls setOrder
 * with the order id and allowed payment types, then setAmount and optionally setPaymentType, then
 * pay; setGooglePayReady sends the type list and the current selection to the view. pay either
 * asks the view to start the GOOGLE_PAY flow with a built request JSON, or posts the amount, type
 * and token to payTips. It then opens a returned paymentUrl or reports completion.
 * onPaymentConfirmed checks the tip status again and reports completion only when the status is
 * "paid".
 */
package ru.obterel.android.feature.order.tips

import com.google.gson.JsonObject
import credentials.CredentialStore
import errors.ServerException
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.PaymentMethodDefs
import model.PaymentMethodDefs.PaymentMethodKind
import models.PaymentType
import moxy.MvpPresenter
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import org.json.JSONObject
import ru.obterel.android.network.ShopApi
import schedulers.io
import utils.PaymentRequestBuilder

interface TipsView : MvpView {
    /**
     * Moxy replays only the last call of each AddToEndSingle command to a view that attaches
     * again; OneExecution commands are delivered once.
     */
    @AddToEndSingle
    fun setProgressVisible(value: Boolean)

    @AddToEndSingle
    fun showPaymentTypes(types: List<PaymentMethodDefs>, currentType: PaymentMethodDefs?)

    @OneExecution
    fun openUrl(url: String)

    @OneExecution
    fun onPaymentCompleted(orderId: Int)

    @OneExecution
    fun startPayment(request: String)

    @OneExecution
    fun showError(message: String?)
}

class TipsPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<TipsView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"
    /**
     * orderId and amount stay 0 until setOrder and setAmount are called.
     */
    private var orderId = 0
    private var amount = 0
    private var types = emptyList<PaymentMethodDefs>()
    private var currentType: PaymentMethodDefs? = null

    fun setOrder(orderId: Int, types: List<PaymentType>?) {
        this.orderId = orderId
        // Types whose code PaymentMethodKind.fromCode does not recognize are dropped, and a null
        // list gives an empty list.
        this.types = types.orEmpty().mapNotNull { type -> PaymentMethodKind.fromCode(type.code)?.let { PaymentMethodDefs(it, type.title) } }
        // The default selection skips GOOGLE_PAY, so with GOOGLE_PAY first and another kind
        // second, the second kind is selected. If GOOGLE_PAY is the only type, currentType is
        // null.
        currentType = this.types.firstOrNull { it.kind != PaymentMethodKind.GOOGLE_PAY }
    }

    fun setGooglePayReady(isReady: Boolean) = viewState.showPaymentTypes(types, currentType)

    fun setAmount(amount: Int) {
        this.amount = amount
    }

    fun setPaymentType(tag: String) {
        // The tag is matched against kind.toString(). A tag that matches nothing sets currentType
        // to null, and pay then does nothing.
        currentType = types.firstOrNull { it.kind.toString() == tag }
    }

    fun pay(googlePayToken: String?, cryptogram: String?) {
        // With no selected type, pay returns without doing anything.
        val kind = currentType?.kind ?: return
        // A GOOGLE_PAY call without a token only asks the view to start payment: the request has
        // totalPrice set to amount as a string and currencyCode RUB. A later call with a non-null
        // token goes on to the post below. The !! throws if isReadyToPayRequest returns null.
        if (kind == PaymentMethodKind.GOOGLE_PAY && googlePayToken == null) return viewState.startPayment(
            PaymentRequestBuilder.isReadyToPayRequest()!!.put("transactionInfo", JSONObject().put("totalPrice", "$amount").put("currencyCode", "RUB")).toString()
        )
        val body = JsonObject().apply {
            addProperty("amount", amount)
            addProperty("paymentType", kind.value)
            // For kinds other than GOOGLE_PAY the token is null, and Gson writes it as a JSON
            // null.
            addProperty("token", googlePayToken)
        }
        viewState.setProgressVisible(true)
        // doFinally hides the progress after both success and error. On error, only a
        // ServerException passes its message to showError; any other error passes null.
        disposables.add(api.payTips(authorization, orderId, body).io().doFinally { viewState.setProgressVisible(false) }.subscribe({
            // If the response has a paymentUrl, the view opens it; otherwise completion is
            // reported straight away.
            it["paymentUrl"]?.asString?.let(viewState::openUrl) ?: viewState.onPaymentCompleted(orderId)
        }, { viewState.showError((it as? ServerException)?.message) }))
    }

    fun onPaymentConfirmed() {
        disposables.add(api.tips(authorization, orderId).io().doFinally { viewState.setProgressVisible(false) }.subscribe({
            // Any status other than "paid" leaves the view unchanged.
            if (it["status"].asString == "paid") viewState.onPaymentCompleted(orderId)
        }, {}))
    }

    /**
     * Disposing cancels every pending payment or status request.
     */
    override fun onDestroy() = disposables.dispose()
}

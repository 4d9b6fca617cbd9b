/*
 * Presenter that lists payment methods. It loads the checkout payment types once, with a progress
 * indicator. show merges those types with a Google Pay entry whenever setReadyToPay reports that
 * Google Pay is available. The load result and the readiness report may arrive in either order,
 * because each one calls show with the latest state.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.payment

import checkout.CartPaymentView
import credentials.CredentialStore
import delivery.DeliveryOption
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.PaymentMethodDefs.PaymentMethodKind
import models.PaymentItem
import models.PaymentType
import moxy.MvpPresenter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class CartPaymentPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache
) : MvpPresenter<CartPaymentView>() {

    private val disposables = CompositeDisposable()
    private var types = emptyList<PaymentType>()
    private var isReadyToPay = false

    override fun onFirstViewAttach() {
        viewState.showProgress(true)
        disposables.add(api.checkout("Bearer ${credentialStore.token}").io()
            .doFinally { viewState.showProgress(false) }
            .subscribe({
                types = it.paymentTypes
                show()
            }, { show() }))
    }

    private fun show() {
        val googlePay = PaymentType(PaymentMethodKind.GOOGLE_PAY.value, "Google Pay").takeIf { isReadyToPay }
        // Every item starts unselected, and the second list passed is always empty.
        viewState.showPaymentItems((types + listOfNotNull(googlePay)).map { PaymentItem(it, false) }, emptyList())
    }

    fun setReadyToPay(isReady: Boolean) {
        isReadyToPay = isReady
        show()
    }

    fun onPaymentItemClick(item: PaymentItem) =
        viewState.onPaymentTypeSelected(item.type, appCache.deliveryOption?.type ?: DeliveryOption.DeliveryType.DELIVERY)

    override fun onDestroy() = disposables.dispose()
}

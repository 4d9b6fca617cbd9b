/*
 * Loads the tip receipt for an order when the view first attaches and passes its receiptUrl to the
 * view. setOrderId must be called before that first attach, because onFirstViewAttach reads
 * orderId; otherwise the request uses 0.
 */
package ru.obterel.android.feature.order.tips

import credentials.CredentialStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import moxy.MvpPresenter
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import ru.obterel.android.network.ShopApi
import schedulers.io

/**
 * Set on the interface, AddToEndSingle applies to all three commands.
 */
@AddToEndSingle
interface TipsReceiptView : MvpView {
    fun setProgressVisible(value: Boolean)
    fun showLoading()
    fun showReceiptUrl(url: String)
}

class TipsReceiptPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<TipsReceiptView>() {

    private val disposables = CompositeDisposable()
    private var orderId = 0

    fun setOrderId(orderId: Int) {
        this.orderId = orderId
    }

    override fun onFirstViewAttach() {
        viewState.showLoading()
        // The token is read when the request is built. doFinally hides the progress after either
        // outcome.
        disposables.add(api.tips("Bearer ${credentialStore.token}", orderId).io().doFinally { viewState.setProgressVisible(false) }
            .subscribe({ viewState.showReceiptUrl(it["receiptUrl"].asString) }, {}))
    }

    override fun onDestroy() = disposables.dispose()
}

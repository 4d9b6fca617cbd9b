/*
 * Loads a courier's position for an order and can refresh it on a timer. setOrderNumber must be
 * called first, and a null number becomes an empty string. startUpdates reloads every
 * UPDATE_SECONDS on the UI scheduler until stopUpdates or onDestroy disposes the timer. Each
 * successful load passes the delivery type and the coordinates to the view.
 */
package ru.obterel.android.feature.courier

import credentials.CredentialStore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import moxy.MvpPresenter
import order.CourierPositionView
import ru.obterel.android.network.ShopApi
import schedulers.AppSchedulers
import schedulers.io

class CourierPositionPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<CourierPositionView>() {

    private val disposables = CompositeDisposable()
    private var updates: Disposable? = null
    private var orderNumber = ""

    fun setOrderNumber(orderNumber: String?) {
        this.orderNumber = orderNumber.orEmpty()
    }

    fun loadCourierPosition() {
        disposables.add(api.courierPosition("Bearer ${credentialStore.token}", orderNumber).io()
            .doFinally { viewState.setProgressVisible(false) }
            .subscribe({
                viewState.setDeliveryType(it.deliveryType)
                viewState.showCourierPosition(it.latitude, it.longitude)
            }, {}))
    }

    fun startUpdates() {
        // interval waits one full period before its first tick, so an immediate position needs its
        // own loadCourierPosition call.
        updates = Observable.interval(UPDATE_SECONDS, TimeUnit.SECONDS).observeOn(AppSchedulers.ui()).subscribe { loadCourierPosition() }
    }

    fun stopUpdates() {
        updates?.dispose()
    }

    override fun onDestroy() {
        stopUpdates()
        disposables.dispose()
    }

    companion object {
        private const val UPDATE_SECONDS = 10L
    }
}

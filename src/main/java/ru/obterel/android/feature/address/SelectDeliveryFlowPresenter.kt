/*
 * Entry step of the delivery flow: loads the city list and caches it. It goes straight to delivery
 * when only one city exists and otherwise asks for a city.
 */
package ru.obterel.android.feature.address

import deliveryflow.DeliveryFlowView
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import moxy.MvpPresenter
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class SelectDeliveryFlowPresenter @Inject constructor(
    private val api: ShopApi,
    private val appCache: AppCache
) : MvpPresenter<DeliveryFlowView>() {

    private var loading: Disposable? = null

    fun start() {
        // Cancels an earlier load so a retry does not leave two requests updating the view.
        loading?.dispose()
        viewState.setErrorVisible(false)
        viewState.setLoadingVisible(true)
        loading = api.cities()
            .io()
            .doFinally { viewState.setLoadingVisible(false) }
            .subscribe({ cities ->
                appCache.cities = cities
                // A single city is saved as the choice; zero or several cities lead to selection.
                if (cities.size == 1) {
                    appCache.cityId = cities[0].id
                    viewState.openDelivery()
                } else {
                    viewState.selectCity()
                }
            }, { viewState.setErrorVisible(true) })
    }

    override fun onDestroy() {
        loading?.dispose()
    }
}

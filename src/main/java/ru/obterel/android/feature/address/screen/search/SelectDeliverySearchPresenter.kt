/*
 * Runs address search for one city and delivery type. It starts with an empty query on first
 * attach and replaces any earlier request on each text change.
 */
package ru.obterel.android.feature.address.screen.search

import delivery.DeliveryOption
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import location.LocationPoint
import moxy.MvpPresenter
import presentation.DeliverySearchView
import ru.obterel.android.network.ShopApi
import schedulers.io

class SelectDeliverySearchPresenter @Inject constructor(private val api: ShopApi) : MvpPresenter<DeliverySearchView>() {

    private var deliveryType = DeliveryOption.DeliveryType.DELIVERY
    private var cityId = -1
    private var search: Disposable? = null

    fun setup(deliveryTypeOrdinal: Int, cityId: Int, location: LocationPoint) {
        // Turns the ordinal back into the type; an out-of-range ordinal throws.
        deliveryType = DeliveryOption.DeliveryType.values()[deliveryTypeOrdinal]
        this.cityId = cityId
    }

    fun deliveryType() = deliveryType

    override fun onFirstViewAttach() = onSearchTextChanged("")

    fun onSearchTextChanged(text: String) {
        // Disposing the previous search keeps slower, older results from overwriting newer ones.
        search?.dispose()
        search = api.search(cityId, deliveryType.name, text.trim())
            .io()
            .subscribe({ items -> viewState.showAddresses(items.map { it.toAddress() }) }, { viewState.showAddresses(emptyList()) })
    }

    fun onSearchSubmitted(text: String) = onSearchTextChanged(text)

    override fun onDestroy() {
        search?.dispose()
    }
}

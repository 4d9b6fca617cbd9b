/*
 * Drives the map screen for picking a delivery address or pickup department. First attach loads
 * the city, shows the current type's address chips and restores the saved option for that city.
 * Without a saved option it centres on the city and tries the device location if permitted. Map
 * moves and picks resolve a point to an address one request at a time, and confirm saves the
 * choice on the server before caching it and closing.
 */
package ru.obterel.android.feature.address.screen.map

import addresses.Address
import addressview.SelectAddressView
import android.content.Context
import com.google.gson.JsonObject
import credentials.CredentialStore
import delivery.DeliveryOption
import delivery.DeliveryOption.DeliveryType
import errors.ServerException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import location.LocationPoint
import location.lastKnownLocation
import model.City
import moxy.MvpPresenter
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class SelectAddressOnMapPresenter @Inject constructor(
    private val api: ShopApi,
    private val appCache: AppCache,
    private val credentialStore: CredentialStore,
    private val context: Context
) : MvpPresenter<SelectAddressView>() {

    /**
     * Starts from the cached option's type and defaults to delivery.
     */
    private var deliveryType = appCache.deliveryOption?.type ?: DeliveryType.DELIVERY
    private var shownType: DeliveryType? = null
    private var city: City? = null
    private var address: Address? = null
    private var cameraTarget: LocationPoint? = null
    private var locationPermissionGranted = false
    private val disposables = CompositeDisposable()
    private var addressLoading: Disposable? = null

    private val cityId get() = appCache.cityId

    private val authorization get() = credentialStore.token?.let { "Bearer $it" }

    fun setLocationPermissionGranted(granted: Boolean) {
        locationPermissionGranted = granted
    }

    override fun onFirstViewAttach() {
        viewState.showDeliveryTypes(listOf(DeliveryType.DELIVERY, DeliveryType.SELF))
        viewState.setSearchVisible(true)
        // The saved option is reused only if it belongs to the current city.
        val saved = appCache.deliveryOption?.takeIf { it.cityId == cityId }
        loadCity(saved?.address)
        // The device location is tried only with permission and when there is no saved option for
        // this city.
        if (saved == null && locationPermissionGranted) loadCurrentLocation()
    }

    private fun loadCity(selected: Address?) {
        disposables.add((appCache.cities?.let { Single.just(it) } ?: api.cities()).io().subscribe({ cities ->
            appCache.cities = cities
            // Falls back to the first city when the stored id is not in the list, and stores that
            // city's id.
            val city = cities.firstOrNull { it.id == cityId } ?: cities.first()
            this.city = city
            appCache.cityId = city.id
            viewState.showCityName(city.name)
            // shownType is null on the first load and after a city change, so the guard lets this
            // reload the chips.
            onDeliveryTypeSelected(deliveryType)
            if (selected != null) selectAddress(selected, true) else viewState.moveCamera(LocationPoint(city.latitude, city.longitude))
        }, ::showError))
    }

    fun onDeliveryTypeSelected(type: DeliveryType) {
        // Repeated picks of the shown type are ignored, so the chips and the selected address stay
        // as they are.
        if (type == shownType) return
        shownType = type
        deliveryType = type
        address = null
        addressLoading?.dispose()
        viewState.selectDeliveryType(type)
        // Pickup lists the city's departments; delivery lists saved addresses only when a token
        // exists, otherwise an empty list.
        val addresses = if (type == DeliveryType.SELF) api.departments(cityId).map { items -> items.map { it.toAddress() } }
        else authorization?.let { auth -> api.addresses(auth).map { saved -> saved.map { Address.User.Chip(it.id, it, null) } } }
            ?: Single.just(emptyList())
        disposables.add(addresses.io().subscribe({ viewState.showAddresses(type, it) }, ::showError))
    }

    /**
     * Dropping the address while the map moves keeps confirm from sending a stale point.
     */
    fun onMapMoved() {
        addressLoading?.dispose()
        address = null
    }

    fun onCameraPositionChanged(lat: Double, lng: Double) = loadAddress(LocationPoint(lat, lng)) { it.toAddress() }

    fun selectAddress(address: Address, moveCamera: Boolean) {
        // Departments are taken as they are, with no lookup and no camera move.
        if (address is Address.Department) {
            this.address = address
            return viewState.showAddress(address)
        }
        if (moveCamera) viewState.moveCamera(address.location)
        // A saved chip keeps its own data and only gains the looked-up price and time; other
        // addresses are replaced by the lookup result.
        loadAddress(address.location) { item -> if (address is Address.User.Chip) address.copy(priceTime = item.priceTime) else item.toAddress() }
    }

    private fun loadAddress(point: LocationPoint, toAddress: (ShopApi.AddressItem) -> Address) {
        // Only one lookup runs at a time, and the address stays null until it succeeds, so confirm
        // reports that nothing is selected in the meantime.
        addressLoading?.dispose()
        address = null
        cameraTarget = point
        viewState.showAddressLoading(true)
        addressLoading = api.delivery(cityId, point.latitude, point.longitude).io()
            .doFinally { viewState.showAddressLoading(false) }
            .subscribe({ item -> toAddress(item).also { address = it }.let(viewState::showAddress) }, ::showError)
    }

    /**
     * Resets shownType so that loadCity reloads the chips for the new city.
     */
    fun onCitySelected(cityId: Int) {
        appCache.cityId = cityId
        shownType = null
        address = null
        loadCity(null)
    }

    fun loadCurrentLocation() {
        val location = context.lastKnownLocation() ?: return viewState.showMessageRes(R.string.location_not_found)
        onDeliveryTypeSelected(DeliveryType.DELIVERY)
        selectAddress(Address.User.Delivery(null, null, location, null), true)
    }

    fun onSearchClick() = viewState.showAddressSearch(deliveryType.ordinal, cityId, cameraTarget)

    fun onCityClick() = viewState.showCitySelection(city?.id)

    fun onAddressClick() = onSearchClick()

    fun displayTimeZone(): String? = city?.timeZone

    fun onDeliveryTermsClick() {
        // Only delivery and saved-chip addresses carry price and time, so departments show
        // nothing.
        val priceTime = (address as? Address.User.Delivery)?.priceTime ?: (address as? Address.User.Chip)?.priceTime
        priceTime?.let(viewState::showDeliveryTerms)
    }

    fun onConfirmClick() {
        val address = address ?: return viewState.showMessageRes(R.string.address_not_selected)
        val option = JsonObject().apply {
            addProperty("type", deliveryType.name)
            addProperty("cityId", cityId)
            addProperty("departmentId", (address as? Address.Department)?.id)
            addProperty("title", address.title)
            addProperty("latitude", address.location.latitude)
            addProperty("longitude", address.location.longitude)
        }
        viewState.showButtonLoading(true)
        disposables.add(api.saveDeliveryOption(authorization, option).io()
            .doFinally { viewState.showButtonLoading(false) }
            .subscribe({
                // Cached only after the server accepts, so a failed save keeps the old option.
                appCache.deliveryOption = DeliveryOption(deliveryType, cityId, address)
                if (it.stopList.isNotEmpty()) viewState.showStopList(it.stopList)
                viewState.closeScreen(false)
            }, ::showError))
    }

    private fun showError(e: Throwable) {
        if (e is ServerException) viewState.showMessage(e.message.orEmpty()) else viewState.showMessageRes(R.string.error_default)
    }


    override fun onDestroy() {
        addressLoading?.dispose()
        disposables.dispose()
    }
}

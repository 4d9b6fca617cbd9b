/*
 * Presenter for the address confirmation dialog. It edits an address field by field and saves it
 * to checkout. Each change handler replaces the held immutable Address with a copy.
 * onEditAddressClick validates the address, serializes it with Gson under "address" and posts it.
 * On success the returned cart totals are pushed to the shared cart stream and the dialog closes.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.address

import com.google.gson.Gson
import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.Address
import moxy.MvpPresenter
import mvp.AddressesConfirmationView
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.burger.address.dialog.edit.AddressValidationError
import ru.obterel.android.network.ShopApi
import schedulers.io

class AddressesConfirmationPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache
) : MvpPresenter<AddressesConfirmationView>() {

    private val disposables = CompositeDisposable()
    /**
     * Placeholder until setAddress gets a non-null address; a null argument keeps the current
     * value.
     */
    private var address = Address(null, null)

    fun setAddress(address: Address?) {
        address?.let { this.address = it }
    }

    fun onViewResumed() = viewState.showAddress(address)

    fun onFlatChanged(flat: String) = run { address = address.copy(flat = flat) }

    fun onIntercomChanged(intercom: String) = run { address = address.copy(intercom = intercom) }

    fun onEntranceChanged(entrance: String) = run { address = address.copy(entrance = entrance) }

    fun onFloorChanged(floor: String) = run { address = address.copy(floor = floor) }

    fun onCommentChanged(comment: String) = run { address = address.copy(comment = comment) }

    fun onPrivateHouseChanged(isPrivateHouse: Boolean) {
        address = address.copy(isPrivateHouse = isPrivateHouse)
        // Only switching the private-house flag on clears the view's fields; switching it off
        // leaves them as they are.
        if (isPrivateHouse) viewState.clearFields()
    }

    fun onEditAddressClick() {
        // A flat is required unless the address is a private house, and a blank flat counts as
        // missing.
        if (!address.isPrivateHouse && address.flat.isNullOrBlank()) return viewState.showError(AddressValidationError.InvalidFlat)
        // For a private house, a fixed flat string is sent in place of whatever flat was entered.
        val details = Gson().toJsonTree(if (address.isPrivateHouse) address.copy(flat = "ч/д") else address)
        disposables.add(api.saveCheckout("Bearer ${credentialStore.token}", JsonObject().apply { add("address", details) }).io()
            .subscribe({
                // Only the items, the item count and the amounts are copied into the new
                // CartResponse; its last field is passed as null.
                appCache.cartUpdates.onNext(ShopApi.CartResponse(it.items, it.itemCount, it.totalAmount, it.minimumAmount, null))
                viewState.closeDialog()
            }, {}))
    }

    override fun onDestroy() = disposables.dispose()
}

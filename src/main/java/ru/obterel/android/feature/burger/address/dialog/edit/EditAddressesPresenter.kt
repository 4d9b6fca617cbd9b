package ru.obterel.android.feature.burger.address.dialog.edit

import credentials.CredentialStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.Address
import moxy.MvpPresenter
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution
import ru.obterel.android.network.ShopApi
import schedulers.io

interface EditAddressesView : MvpView {
    @OneExecution
    fun showError(error: AddressValidationError)

    @OneExecution
    fun onAddressSaved()

    @OneExecution
    fun onAddressRemoved()

    @OneExecution
    fun showDefaultError()
}

class EditAddressesPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<EditAddressesView>() {

    private val disposables = CompositeDisposable()
    /**
     * Working copy; each setter replaces it with a modified copy instead of mutating it.
     */
    private var address = Address(null, null)

    /**
     * A null argument keeps the current address, so a new address starts from the blank default.
     */
    fun setAddress(address: Address?) = address?.let { this.address = it }
    fun setName(name: String) = run { address = address.copy(name = name) }
    fun setPrivateHouse(isPrivateHouse: Boolean) = run { address = address.copy(isPrivateHouse = isPrivateHouse) }
    fun setFlat(flat: String) = run { address = address.copy(flat = flat) }
    fun setEntrance(entrance: String) = run { address = address.copy(entrance = entrance) }
    fun setFloor(floor: String) = run { address = address.copy(floor = floor) }
    fun setComment(comment: String) = run { address = address.copy(comment = comment) }

    /**
     * Checks run in order and stop at the first failure: name first, then flat, which is required
     * only when the address is not a private house.
     */
    fun save() = when {
        address.name.isNullOrBlank() -> viewState.showError(AddressValidationError.NameError)
        !address.isPrivateHouse && address.flat.isNullOrBlank() -> viewState.showError(AddressValidationError.InvalidFlat)
        else -> disposables.add(api.updateAddress("Bearer ${credentialStore.token}", address.id, address).io()
            .subscribe({ viewState.onAddressSaved() }, { viewState.showDefaultError() })).let { }
    }

    /**
     * Only notifies the view; no request is sent from here.
     */
    fun removeAddress() = viewState.onAddressRemoved()

    override fun onDestroy() = disposables.dispose()
}

package ru.obterel.android.feature.burger.address

import credentials.CredentialStore
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.Address
import moxy.MvpPresenter
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import ru.obterel.android.network.ShopApi
import schedulers.io

interface AddressesView : MvpView {
    /**
     * Moxy keeps only the latest call of each AddToEndSingle command and replays it when a view
     * reattaches.
     */
    @AddToEndSingle
    fun onAddressesLoaded(addresses: List<Address>, updatePosition: Int?)

    @AddToEndSingle
    fun onItemChanged(position: Int)

    @AddToEndSingle
    fun onLoadingChanged(isLoading: Boolean)

    @OneExecution
    fun showDefaultError()
}

class SavedAddressesPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<AddressesView>() {

    private val disposables = CompositeDisposable()
    /**
     * Read on every request, so a refreshed token is used without recreating the presenter.
     */
    private val authorization get() = "Bearer ${credentialStore.token}"

    override fun onFirstViewAttach() = load()

    fun load() = show(api.savedAddresses(authorization))

    fun delete(id: Int) = show(api.deleteAddress(authorization, id))

    /**
     * Shared by load and delete: both responses carry the full address list, which replaces the
     * shown one. doFinally clears the loader on success, error or disposal.
     */
    private fun show(request: Single<List<Address>>) {
        viewState.onLoadingChanged(true)
        disposables.add(request.io().doFinally { viewState.onLoadingChanged(false) }.subscribe({ viewState.onAddressesLoaded(it, null) }, { viewState.showDefaultError() }))
    }

    override fun onDestroy() = disposables.dispose()
}

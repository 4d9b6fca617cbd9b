/*
 * Presenter for choosing the banknote to get change from. On first attach it loads checkout to
 * show the total and the banknote options. onChangeSelected saves the chosen banknote under
 * "change" and then confirms to the view.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.payment

import checkout.CartChangeView
import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import moxy.MvpPresenter
import ru.obterel.android.network.ShopApi
import schedulers.io

class CartChangePresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<CartChangeView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"

    override fun onFirstViewAttach() {
        // Load failures are ignored, so the view gets nothing to show.
        disposables.add(api.checkout(authorization).io().subscribe({ viewState.showChange(it.total, it.banknotes) }, {}))
    }

    fun onChangeSelected(banknote: String) {
        disposables.add(api.saveCheckout(authorization, JsonObject().apply { addProperty("change", banknote) }).io()
            .subscribe({ viewState.onChangeConfirmed() }, {}))
    }

    override fun onDestroy() = disposables.dispose()
}

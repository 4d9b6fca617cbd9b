/*
 * On first attach, fetches the cart and sets the count of every stop-listed product to zero, one
 * request at a time, then shows those items in the view with a title and two button labels. The
 * labels start from string resources, and setData can replace them. The last cart response from
 * the removal chain is pushed to appCache.cartUpdates so that anything observing the cart sees the
 * new state. Every subscription goes into one CompositeDisposable, which onDestroy disposes.
 */
package ru.obterel.android.presenter

import android.content.Context
import com.google.gson.JsonObject
import credentials.CredentialStore
import entities.StopListItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.CartItemModel
import moxy.MvpPresenter
import mvp.StopListView
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class StopListPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache,
    private val context: Context
) : MvpPresenter<StopListView>() {

    private val disposables = CompositeDisposable()
    /**
     * This is null when no token is stored; otherwise the token gets the Bearer prefix.
     */
    private val authorization get() = credentialStore.token?.let { "Bearer $it" }
    private var title = context.getString(R.string.stop_list_removed_title)
    private var okText = context.getString(R.string.stop_list_to_menu)
    private var cancelText = context.getString(R.string.stop_list_continue)

    /**
     * The stored values are read only when the cart result reaches subscribe, so a call that lands
     * before then changes what the view shows.
     */
    fun setData(title: String, positions: List<CartItemModel>, okText: String, cancelText: String) {
        this.title = title
        this.okText = okText
        this.cancelText = cancelText
    }

    override fun onFirstViewAttach() {
        viewState.setProgressVisible(true)
        disposables.add(api.cart(authorization).flatMap { cart ->
            val stops = cart.stopList.orEmpty()
            // The list shown is built from the cart's stop list, not from the update responses.
            // For example, stops with ids 3 and 7 send two updates, then emit StopListItem(3, …)
            // and StopListItem(7, …).
            remove(stops.map { it.id }).map { stops.map { StopListItem(it.id, it.name) } }
        }.io()
            .doFinally { viewState.setProgressVisible(false) }
            .subscribe({ viewState.showStopList(it, title, okText, cancelText) }, { viewState.showDefaultError() }))
    }

    /**
     * concatMapSingle sends each update only after the previous one finishes, and lastElement
     * keeps just the final cart. An empty id list sends no request and gives an empty Maybe;
     * defaultIfEmpty still emits the ids, so the view gets an empty list. Any failed update fails
     * the whole chain.
     */
    private fun remove(ids: List<Int>) = Observable.fromIterable(ids)
        .concatMapSingle { id -> api.updateCart(authorization, JsonObject().apply { addProperty("productId", id); addProperty("count", 0) }) }
        .lastElement()
        .doOnSuccess { appCache.cartUpdates.onNext(it) }
        .map { ids }
        .defaultIfEmpty(ids)

    fun removeItem(id: Int) {
        // Both handlers are empty, so the result and any error are dropped here.
        disposables.add(remove(listOf(id)).io().subscribe({}, {}))
    }

    /**
     * The view receives true when the user did not choose to continue.
     */
    fun onAnswer(isContinue: Boolean, removeUnavailableItems: Boolean) = viewState.finishWithResult(!isContinue)

    override fun onDestroy() = disposables.dispose()
}

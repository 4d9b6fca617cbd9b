/*
 * Drives a cart sheet where the user spends bonuses and applies promo codes or promo events;
 * viewType decides which lists load fetches. Every change goes through change(), which shows
 * loading, publishes the new cart to appCache.cartUpdates and reloads the lists. On failure it
 * shows the server message and by default reloads, so the switches return to the server's state.
 * The last loaded bonuses and promos are kept for the click handlers. setViewType must be called
 * before the view first attaches to take effect.
 */
package ru.obterel.android.presenter.cart

import com.google.gson.JsonObject
import credentials.CredentialStore
import errors.ServerException
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import models.BonusesModel
import moxy.MvpPresenter
import presentation.BonusesAndPromocodesView
import promo.Promo
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.cart.confirmation.dialog.partial.PartialPaymentDialog
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.BonusesAndPromocodesFragment.ViewType
import ru.obterel.android.network.ShopApi
import schedulers.io

class BonusesAndPromocodesPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val appCache: AppCache
) : MvpPresenter<BonusesAndPromocodesView>() {

    private val disposables = CompositeDisposable()
    private val authorization get() = "Bearer ${credentialStore.token}"
    private var viewType = ViewType.ONLY_PROMOEVENTS
    private var bonuses: ShopApi.Bonuses? = null
    private var promos = emptyList<Promo>()
    /**
     * Remembers that the promocode switch was turned on before any promo was applied, so a reload
     * keeps it checked.
     */
    private var isPromocodesChosen = false

    fun setViewType(type: ViewType) {
        viewType = type
    }

    override fun onFirstViewAttach() {
        viewState.setupOverlapListener()
        load()
    }

    private fun load() {
        // Bonuses are skipped only for ONLY_PROMOEVENTS and promos only for ONLY_BONUSES; any
        // other type loads both.
        if (viewType != ViewType.ONLY_PROMOEVENTS) disposables.add(api.bonuses(authorization).io().subscribe({
            bonuses = it
            // Shows the spent amount while bonuses are applied and the available amount otherwise.
            // For example, available 300 and spent 0 show "300" with the switch off; spent 150
            // shows "150" with the switch on.
            viewState.showBonuses(BonusesModel(it.available > 0, true, (if (it.spent > 0) it.spent else it.available).toString()))
            viewState.setBonusesChecked(it.spent > 0)
        }, { viewState.showBonusesError() }))
        if (viewType != ViewType.ONLY_BONUSES) disposables.add(api.promos(authorization).io().subscribe({
            promos = it
            viewState.showPromoevents(it)
            viewState.setPromocodesChecked(isPromocodesChosen || it.any(Promo::isApplied))
        }, { viewState.showError(null) }))
    }

    /**
     * By default a failure reloads, which resets switches the user flipped locally; on success
     * onSuccess runs before the reload.
     */
    private fun change(request: Single<ShopApi.CartResponse>, onError: () -> Unit = ::load, onSuccess: () -> Unit = {}) {
        viewState.notifyLoading(true)
        disposables.add(request.io().doFinally { viewState.notifyLoading(false) }.subscribe({
            appCache.cartUpdates.onNext(it)
            onSuccess()
            load()
        }, {
            viewState.showError((it as? ServerException)?.message)
            onError()
        }))
    }

    private fun spend(amount: Int) = change(api.spendBonuses(authorization, JsonObject().apply { addProperty("amount", amount) }))

    private fun applyPromoEvent(id: Int) = api.applyPromo(authorization, JsonObject().apply { addProperty("id", id) })

    fun onBonusesCheckedChanged(isChecked: Boolean) {
        // Turning bonuses on clears the promocode choice and spends everything available. Turning
        // them off sends 0, and 0 is also sent if bonuses never loaded.
        if (isChecked) isPromocodesChosen = false
        spend(if (isChecked) bonuses?.available ?: 0 else 0)
    }

    fun onBonusesInfoClicked() {
        bonuses?.let { viewState.showPartialPaymentDialog(PartialPaymentDialog.Model(it.balance, it.available, it.spent)) }
    }

    fun onPartialPaymentChosen(amount: Int) = spend(amount)

    fun onPromocodesCheckedChanged(isChecked: Boolean) {
        isPromocodesChosen = isChecked
        // Bonuses and promocodes exclude each other. Turning promocodes on while bonuses are spent
        // first resets spending to 0. Turning them off with an applied promo removes it. Otherwise
        // only the switch is updated.
        when {
            isChecked && (bonuses?.spent ?: 0) > 0 -> spend(0)
            !isChecked && promos.any(Promo::isApplied) -> change(api.removePromo(authorization))
            else -> viewState.setPromocodesChecked(isChecked)
        }
    }

    fun onApplyPromo(code: String) {
        viewState.setApplyButtonLoading(true)
        // doFinally sits on the inner request, so the apply button stops loading on either
        // outcome, separately from the sheet's loading state.
        change(
            api.applyPromo(authorization, JsonObject().apply { addProperty("code", code) })
                .doFinally { viewState.setApplyButtonLoading(false) },
            onError = { viewState.setPromocodeApplied(false) },
            onSuccess = { viewState.setPromocodeApplied(true) }
        )
    }

    fun onPromoEventClicked(promo: Promo) = viewState.showPromoEventDialog(promo, !promo.isApplied)

    fun onPromoEventRemoved(promo: Promo) = change(api.removePromo(authorization))

    fun onPromoEventChosen(id: Int) {
        // An applied promo conflicts when it is neither the chosen one nor offers it as a reward.
        // For example, applied promo 5 with reward 9: choosing 9 applies at once, while choosing
        // 12 asks for confirmation with (12, 5).
        val applied = promos.firstOrNull { it.isApplied && it.id != id && it.rewards.orEmpty().none { reward -> reward.id == id } }
        if (applied != null) viewState.showPromoConfirmation(id, applied.id) else change(applyPromoEvent(id))
    }

    fun onPromoConfirmed(isConfirmed: Boolean, promoEventId: Int, promoIdToRemove: Int) {
        // The removal runs first and the apply only after it succeeds; a failure in either step
        // takes change's error path.
        if (isConfirmed) change(api.removePromo(authorization).flatMap { applyPromoEvent(promoEventId) })
    }

    override fun onDestroy() = disposables.dispose()
}

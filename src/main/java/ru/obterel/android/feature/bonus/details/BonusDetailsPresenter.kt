/*
 * Loads the user's bonus card and the bonus program together, then shows the card info, payment
 * percent and code. It opens the program info on request, and does so at once right after
 * registration.
 */
package ru.obterel.android.feature.bonus.details

import bonus.BonusDetailsView
import credentials.CredentialStore
import domain.BonusProgram
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import moxy.MvpPresenter
import ru.obterel.android.network.ShopApi
import schedulers.io

class BonusDetailsPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<BonusDetailsView>() {

    private val disposables = CompositeDisposable()
    private var isAfterRegistration = false
    private var program: BonusProgram? = null

    /**
     * Must be called before the first attach to trigger the automatic info step.
     */
    fun setAfterRegistration(value: Boolean) = run { isAfterRegistration = value }

    override fun onFirstViewAttach() {
        // zip waits for both requests, and if either fails its error message is shown.
        disposables.add(Single.zip(api.bonusCard("Bearer ${credentialStore.token}"), api.bonusProgram(), ::Pair)
            .io()
            .subscribe({ (card, program) ->
                this.program = program
                viewState.showBonusInfo(card, program)
                viewState.showPaymentPercent(program.paymentPercent)
                viewState.showCode(card.codeUrl, program.codeType)
                if (isAfterRegistration) onActionClick()
            }, { viewState.showMessage(it.message.orEmpty()) })
        )
    }

    fun onActionClick() {
        // Does nothing until the program has loaded.
        program?.let { viewState.showBonusProgramInfo(it, it.paymentPercent) }
    }

    override fun onDestroy() = disposables.dispose()
}

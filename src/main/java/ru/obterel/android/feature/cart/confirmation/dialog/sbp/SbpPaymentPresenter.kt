/*
 * Presenter for choosing a bank app for an SBP payment. It loads the bank list, filters it by
 * search text and, when a bank is tapped, builds that bank's deep link from the QR url.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.sbp

import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import model.PaymentMember
import moxy.MvpPresenter
import ru.obterel.android.network.ShopApi
import sbp.SbpPaymentView
import schedulers.io

class SbpPaymentPresenter @Inject constructor(private val api: ShopApi) : MvpPresenter<SbpPaymentView>() {

    private val disposables = CompositeDisposable()
    private var members = emptyList<PaymentMember>()
    private var url = ""
    private var qrUrl = ""

    fun setPaymentData(url: String, qrUrl: String, bankPackageName: String) {
        this.url = url
        this.qrUrl = qrUrl
    }

    override fun onFirstViewAttach() {
        viewState.showLoading(true)
        disposables.add(api.sbpBanks().io()
            .doFinally { viewState.showLoading(false) }
            .subscribe({
                // The full list is kept so that later searches filter from it rather than from an
                // earlier result.
                members = it
                viewState.showMembers(it)
            }, { viewState.showMembers(emptyList()) }))
    }

    /**
     * A null or empty query keeps every bank.
     */
    fun search(query: String?) = viewState.showMembers(members.filter { it.bankName.lowercase().contains(query.orEmpty()) })

    fun onMemberClick(member: PaymentMember) =
        viewState.openPayment(url, qrUrl, qrUrl.substringAfterLast('/'), "${member.url}://${qrUrl.substringAfter("://")}")

    fun onPaymentCompleted() = Unit

    override fun onDestroy() = disposables.dispose()
}

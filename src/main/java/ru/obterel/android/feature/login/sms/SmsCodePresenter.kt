/*
 * Handles entering an SMS code after a code has been requested. initialize must run before the
 * view first attaches. On attach the view shows the phone and auth type, and a 60-second countdown
 * starts. verifyCode sends the phone and code and stores the returned token on success. resendCode
 * requests a new code, may pass app and web links to the view, and restarts the countdown.
 */
package ru.obterel.android.feature.login.sms

import auth.AuthType
import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import moxy.MvpPresenter
import ru.obterel.android.network.ShopApi
import schedulers.AppSchedulers
import schedulers.io

class SmsCodePresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<SmsView>() {

    private val disposables = CompositeDisposable()
    private var timer: Disposable? = null
    private var phone = ""
    private var authType = AuthType.SMS

    fun initialize(phone: String?, showNavBar: Boolean, authType: AuthType) {
        this.phone = phone.orEmpty()
        this.authType = authType
    }

    override fun onFirstViewAttach() {
        viewState.showAuthType(phone, authType)
        startTimer()
    }

    fun verifyCode(code: String) {
        viewState.setLoading(true)
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("code", code)
        }
        disposables.add(api.verifyCode(body).io().subscribe({
            viewState.setLoading(false)
            // Stored before sendResult so the next screen already has the token.
            credentialStore.token = it["token"].asString
            viewState.sendResult(false, authType)
        }, {
            viewState.setLoading(false)
            viewState.setErrorState(true)
        }))
    }

    fun resendCode() {
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("type", authType.name)
        }
        disposables.add(api.requestCode(body).io().subscribe({
            // Either link may be absent; the view is asked to open them only if at least one
            // exists.
            val app = it["app"]?.asString
            val web = it["web"]?.asString
            if (app != null || web != null) viewState.openUrl(app, web)
            startTimer()
            viewState.focusFirstEmptyCode()
        }, { viewState.setErrorState(true) }))
    }

    private fun startTimer() {
        timer?.dispose()
        // scan emits 60 first and then one less each second down to 0, which is 61 values over 60
        // seconds; disposing the old timer first keeps a single countdown after a resend.
        timer = Observable.timer(1, TimeUnit.SECONDS, AppSchedulers.ui()).repeat(SECONDS).scan(SECONDS) { left, _ -> left - 1 }
            .subscribe { viewState.showTimer(it.toInt(), authType) }
    }

    override fun onDestroy() {
        timer?.dispose()
        disposables.dispose()
    }

    private companion object {
        const val SECONDS = 60L
    }
}

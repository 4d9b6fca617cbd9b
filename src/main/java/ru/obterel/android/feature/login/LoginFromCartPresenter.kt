/*
 * Runs the phone login form: it loads the available login types, tracks the typed phone and the
 * selected type, and requests a code. The types are kept in one list in which a single item is
 * marked selected. The first type is selected on load, and each click rebuilds the list.
 * Submitting needs a selected type and a phone of exactly PHONE_LENGTH characters, and a
 * successful request opens the SMS screen.
 */
package ru.obterel.android.feature.login

import com.google.gson.JsonObject
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Inject
import login.LoginType
import login.LoginView
import moxy.MvpPresenter
import ru.obterel.android.network.ShopApi
import schedulers.io

class LoginFromCartPresenter @Inject constructor(private val api: ShopApi) : MvpPresenter<LoginView>() {

    private val disposables = CompositeDisposable()
    private var phone = ""
    private var types = emptyList<LoginType>()

    override fun onFirstViewAttach() {
        viewState.setShimmerVisible(true)
        disposables.add(api.loginTypes().io().subscribe({
            viewState.setShimmerVisible(false)
            // Selects the first type by default; for example [sms, call] becomes sms selected and
            // call not.
            showTypes(it.mapIndexed { index, type -> type.copy(isSelected = index == 0) })
        }, {
            viewState.setShimmerVisible(false)
            viewState.showLoadError()
        }))
    }

    fun onPhoneChanged(phone: String) {
        this.phone = phone
        // Shows the progress element only while the phone has exactly 10 characters.
        viewState.setProgressVisible(phone.length == PHONE_LENGTH)
    }

    /**
     * Matched by the type field rather than the whole object, because the list holds copies whose
     * isSelected differs.
     */
    fun onTypeSelected(type: LoginType) = showTypes(types.map { it.copy(isSelected = it.type == type.type) })

    fun onSubmitClick() {
        val type = types.firstOrNull { it.isSelected }?.type ?: return
        if (phone.length != PHONE_LENGTH) return
        val body = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("type", type.name)
        }
        disposables.add(api.requestCode(body).io()
            .subscribe({ viewState.openSmsScreen(phone, type) }, { viewState.showLoadError() }))
    }

    private fun showTypes(types: List<LoginType>) {
        this.types = types
        viewState.showTypes(types)
    }

    override fun onDestroy() = disposables.dispose()

    private companion object {
        const val PHONE_LENGTH = 10
    }
}

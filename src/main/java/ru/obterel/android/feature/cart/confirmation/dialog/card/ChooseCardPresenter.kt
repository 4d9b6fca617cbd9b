package ru.obterel.android.feature.cart.confirmation.dialog.card

import android.util.Base64
import credentials.CredentialStore
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar
import javax.crypto.Cipher
import javax.inject.Inject
import models.PaymentCard
import moxy.MvpPresenter
import ru.obterel.android.R
import ru.obterel.android.network.ShopApi
import schedulers.io
import views.ChooseCardView

class ChooseCardPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore
) : MvpPresenter<ChooseCardView>() {

    private val disposables = CompositeDisposable()
    private var publicKey = ""
    private var number = ""
    private var expiry = ""
    private var cvv = ""

    fun setPublicKey(key: String) {
        publicKey = key
    }

    override fun onFirstViewAttach() {
        // Only shows the order total; a failed request leaves it unshown.
        disposables.add(api.checkout("Bearer ${credentialStore.token}").io().subscribe({ viewState.showTotal(it.total) }, {}))
    }

    /**
     * Only digits are kept, so spaces or separators from input formatting do not count toward
     * length.
     */
    fun onCardNumberInput(number: String) = run { this.number = number.filter(Char::isDigit) }

    fun onExpiryInput(expiry: String) = run { this.expiry = expiry }

    fun onCvvInput(cvv: String) = run { this.cvv = cvv }

    fun onChangeInput(holder: String) = Unit

    fun onCheckedChange(isChecked: Boolean) = Unit

    /**
     * Luhn check over 13 to 19 digits: from the rightmost digit every second one is doubled, minus
     * 9 when over 9 (8 gives 16, then 7); the sum must divide by 10.
     */
    private val isNumberValid
        get() = number.length in 13..19 && number.reversed().mapIndexed { i, c ->
            (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> if (d > 9) d - 9 else d } else it }
        }.sum() % 10 == 0

    private val isExpiryValid: Boolean
        get() {
            // Expects "MM/YY" with the year read as 20YY. Both sides count months and
            // Calendar.MONTH is zero-based, hence the +1; a card stays valid through its whole
            // expiry month.
            val (month, year) = expiry.split('/').mapNotNull(String::toIntOrNull).takeIf { it.size == 2 } ?: return false
            val now = Calendar.getInstance()
            return month in 1..12 && (2000 + year) * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
        }

    fun onSubmitClick() = when {
        !isNumberValid -> viewState.showState(ChooseCardState.ErrorState(R.string.card_number_error))
        !isExpiryValid -> viewState.showState(ChooseCardState.ToggleErrorState(expiry.isNotEmpty(), R.string.card_expiry_error, R.string.card_expiry_empty))
        // Only the length is checked; exactly three characters are accepted.
        cvv.length != 3 -> viewState.showState(ChooseCardState.MessageState(R.string.card_cvv_error))
        else -> viewState.returnSelectedCard(PaymentCard(cryptogram(), "*" + number.takeLast(4)))
    }

    /**
     * RSA with PKCS#1 padding over "number;expiry;cvv", Base64 without line breaks. setPublicKey
     * must have supplied a Base64 X.509 public key, otherwise KeyFactory throws.
     */
    private fun cryptogram(): String {
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.NO_WRAP)))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }
        return Base64.encodeToString(cipher.doFinal("$number;$expiry;$cvv".toByteArray()), Base64.NO_WRAP)
    }

    override fun onDestroy() = disposables.dispose()
}

sealed class ChooseCardState {
    class MessageState(val messageRes: Int) : ChooseCardState()
    class ToggleErrorState(val isFilled: Boolean, val messageRes: Int, val emptyMessageRes: Int) : ChooseCardState()
    class ErrorState(val messageRes: Int) : ChooseCardState()
    class BooleanErrorState(val isFilled: Boolean, val messageRes: Int, val emptyMessageRes: Int) : ChooseCardState()
}

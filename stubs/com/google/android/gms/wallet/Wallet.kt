// Stand-in for Google Pay (com.google.android.gms.wallet, not served by any registry): a device that can't pay with it.
package com.google.android.gms.wallet

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object WalletConstants {
    const val ENVIRONMENT_PRODUCTION = 1
    const val THEME_LIGHT = 1
}

object Wallet {
    class WalletOptions private constructor() {
        class Builder {
            fun setEnvironment(environment: Int) = this
            fun setTheme(theme: Int) = this
            fun build() = WalletOptions()
        }
    }

    @JvmStatic
    fun getPaymentsClient(activity: Activity, options: WalletOptions) = PaymentsClient()
}

class PaymentsClient internal constructor() {
    /**
     * Always false, unlike Google Pay, which checks the device and account.
     */
    fun isReadyToPay(request: IsReadyToPayRequest): Task<Boolean> = Tasks.forResult(false)

    fun loadPaymentData(request: PaymentDataRequest): Task<PaymentData> = Tasks.forCanceled()
}

class PaymentDataRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = PaymentDataRequest(json)
    }
}

object AutoResolveHelper {
    /**
     * Does nothing; the real helper shows the payment sheet and returns its result to
     * onActivityResult.
     */
    @JvmStatic
    fun <T> resolveTask(task: Task<T>, activity: Activity, requestCode: Int) = Unit
}

class IsReadyToPayRequest private constructor(val json: String) {
    companion object {
        @JvmStatic
        fun fromJson(json: String) = IsReadyToPayRequest(json)
    }
}

class PaymentData private constructor(private val json: String) {
    fun toJson() = json

    companion object {
        @JvmStatic
        fun getFromIntent(intent: Intent): PaymentData? = intent.getStringExtra("paymentData")?.let(::PaymentData)
    }
}

/*
 * Sends a push token and a push receipt to the shop API as JSON bodies, each scheduled on IO with
 * the result delivered on the main thread.
 */
package usecase

import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject
import ru.obterel.android.network.ShopApi
import schedulers.io

class SendPushTokenUseCase @Inject constructor(private val api: ShopApi, private val credentialStore: CredentialStore) {
    /**
     * Sends a Bearer authorization header when a stored token exists and null otherwise; the
     * response is mapped to true, so a failure shows up only as an error.
     */
    fun execute(token: String, deviceId: String): Single<Boolean> = api.sendPushToken(credentialStore.token?.let { "Bearer $it" },
        JsonObject().apply {
            addProperty("token", token)
            addProperty("deviceId", deviceId)
        }).io().map { true }
}

class SendReceivedPushNotificationUseCase @Inject constructor(private val api: ShopApi) {
    fun execute(messageId: String, userId: String) = api.pushReceived(JsonObject().apply {
        addProperty("messageId", messageId)
        addProperty("userId", userId)
    }).io()
}

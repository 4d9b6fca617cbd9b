package usecase

import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.core.Single
import javax.inject.Inject
import ru.obterel.android.network.ShopApi
import schedulers.io

/** Sends the device's push token with the device's id (and the user's login, if any); true once the shop took it. */
class SendPushTokenUseCase @Inject constructor(private val api: ShopApi, private val credentialStore: CredentialStore) {
    fun execute(token: String, deviceId: String): Single<Boolean> = api.sendPushToken(credentialStore.token?.let { "Bearer $it" },
        JsonObject().apply {
            addProperty("token", token)
            addProperty("deviceId", deviceId)
        }).io().map { true }
}

/** Tells the shop that its push [messageId] to [userId] reached the device. */
class SendReceivedPushNotificationUseCase @Inject constructor(private val api: ShopApi) {
    fun execute(messageId: String, userId: String) = api.pushReceived(JsonObject().apply {
        addProperty("messageId", messageId)
        addProperty("userId", userId)
    }).io()
}

package ru.obterel.android.data.cache

import android.content.Context
import android.util.Base64
import java.util.UUID
import delivery.DeliveryOption
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import javax.inject.Inject
import javax.inject.Singleton
import io.reactivex.rxjava3.subjects.PublishSubject
import model.City
import ru.obterel.android.network.ShopApi

/** What the app learned from the server and keeps while it runs; the chosen city and delivery option stay stored. */
@Singleton
class AppCache @Inject constructor(context: Context) {

    private val prefs = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE)

    var isBonusSystemEnabled: Boolean = true

    var loyaltyInfo: LoyaltyInfo? = null

    /** The cart as the server gave it after each change, for the screens that show it. */
    val cartUpdates: PublishSubject<ShopApi.CartResponse> = PublishSubject.create()

    /** Whether the user was asked, since the app started, to check the delivery address. */
    var isAddressChecked = false

    /** The shop's cities, as the delivery flow loaded them. */
    var cities: List<City>? = null

    var cityId: Int
        get() = prefs.getInt("city_id", -1)
        set(value) = prefs.edit().putInt("city_id", value).apply()

    var deliveryOption: DeliveryOption?
        get() = prefs.getString("delivery_option", null)?.let {
            ObjectInputStream(ByteArrayInputStream(Base64.decode(it, Base64.DEFAULT))).readObject() as? DeliveryOption
        }
        set(value) {
            val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { it.writeObject(value) } }
            prefs.edit().putString("delivery_option", Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).apply()
        }

    fun isCitySelected() = cityId != -1

    /** This installation's id, made at its first use. */
    fun getDeviceId(): String = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /** The notification of the chat's last push (the chat clears it when opened). */
    fun saveChatNotification(chatId: String?, notificationId: Int) = prefs.edit().putString("chat_push", chatId).putInt("chat_push_id", notificationId).apply()

    /** A new delivery flow loads the cities afresh. */
    fun resetDeliveryFlowState() {
        cities = null
    }

    class LoyaltyInfo(val account: Account?)

    class Account(val personId: String?)
}

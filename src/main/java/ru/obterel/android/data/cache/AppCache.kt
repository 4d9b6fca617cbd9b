/*
 * Singleton cache that mixes in-memory fields, lost when the process dies, with values kept in a
 * private shared preferences file. The file holds the city id, loyalty person id, device id, chat
 * push info and delivery option, with the option stored as a Java-serialized object in Base64.
 * Cart responses are broadcast through a subject.
 */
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

@Singleton
class AppCache @Inject constructor(context: Context) {

    private val prefs = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE)

    var isBonusSystemEnabled: Boolean = true

    var serviceChat = false

    /**
     * Only the person id is stored and reading rebuilds the wrappers; a null value or null account
     * removes the key.
     */
    var loyaltyInfo: LoyaltyInfo?
        get() = prefs.getString("loyalty_person_id", null)?.let { LoyaltyInfo(Account(it)) }
        set(value) = prefs.edit().putString("loyalty_person_id", value?.account?.personId).apply()

    /**
     * Hot subject with no replay, so subscribers get only responses emitted after they subscribe.
     */
    val cartUpdates: PublishSubject<ShopApi.CartResponse> = PublishSubject.create()

    var isAddressChecked = false

    var cities: List<City>? = null

    /**
     * -1 means no city has been chosen; isCitySelected tests for it.
     */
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

    fun isServiceChat() = serviceChat

    /**
     * Generates and stores a random id on the first call, so later calls return the same value.
     */
    fun getDeviceId(): String = prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    fun saveChatNotification(chatId: String?, notificationId: Int) = prefs.edit().putString("chat_push", chatId).putInt("chat_push_id", notificationId).apply()

    fun resetDeliveryFlowState() {
        cities = null
    }

    class LoyaltyInfo(val account: Account?)

    class Account(val personId: String?)
}

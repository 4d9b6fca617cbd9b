/*
 * A Retrofit interface for the shop backend's REST endpoints, together with the response classes
 * Gson maps from them. Each call returns an RxJava Single that delivers one parsed body or one
 * error. Authenticated calls take the full Authorization header value, which callers build as
 * "Bearer <token>". Where that parameter is String?, Retrofit leaves out the header when it is
 * null, and a null @Query value is left out the same way. Paths are relative to the base URL of
 * the Retrofit instance.
 */
package ru.obterel.android.network

import addresses.Address
import appsettings.Settings
import catalog.CatalogItem
import catalog.ExcludeIngredient
import com.google.gson.JsonObject
import delivery.PriceTime
import domain.BonusProgram
import entities.CartItem
import entities.CurrentOrder
import io.reactivex.rxjava3.core.Single
import location.LocationPoint
import login.LoginType
import model.City
import model.CompensationItem
import model.PaymentMember
import models.ChatInfo
import models.ChatMessage
import models.PaymentType
import models.User
import okhttp3.RequestBody
import promo.Promo
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import stoplist.StopListNewDialog

interface ShopApi {

    @GET("settings")
    fun settings(): Single<Settings>

    @GET("auth/types")
    fun loginTypes(): Single<List<LoginType>>

    /**
     * Request and response bodies here are untyped JsonObject, so callers choose the field names.
     */
    @POST("auth/code")
    fun requestCode(@Body body: JsonObject): Single<JsonObject>

    @POST("auth/verify")
    fun verifyCode(@Body body: JsonObject): Single<JsonObject>

    /**
     * A null document sends the request with no document parameter.
     */
    @GET("terms")
    fun terms(@Query("document") document: String?): Single<JsonObject>

    @GET("profile")
    fun user(@Header("Authorization") authorization: String): Single<User>

    /**
     * addresses and savedAddresses call the same GET addresses and decode the response into
     * different model types.
     */
    @GET("addresses")
    fun addresses(@Header("Authorization") authorization: String): Single<List<Address.UserAddress>>

    @GET("addresses")
    fun savedAddresses(@Header("Authorization") authorization: String): Single<List<model.Address>>

    /**
     * Both updateAddress and deleteAddress return the whole address list after the change.
     */
    @POST("addresses/{id}")
    fun updateAddress(@Header("Authorization") authorization: String, @Path("id") id: Int, @Body address: model.Address): Single<List<model.Address>>

    @DELETE("addresses/{id}")
    fun deleteAddress(@Header("Authorization") authorization: String, @Path("id") id: Int): Single<List<model.Address>>

    @POST("chat/read")
    fun readChat(@Header("Authorization") authorization: String): Single<JsonObject>

    /**
     * The header is nullable, so the push token can be sent when no user is signed in.
     */
    @POST("push/token")
    fun sendPushToken(@Header("Authorization") authorization: String?, @Body body: JsonObject): Single<JsonObject>

    @POST("push/received")
    fun pushReceived(@Body body: JsonObject): Single<JsonObject>

    @GET("chat/unread")
    fun chatUnread(@Header("Authorization") authorization: String): Single<JsonObject>

    @GET("chat")
    fun chat(@Header("Authorization") authorization: String): Single<ChatInfo>

    /**
     * A null before is left out of the query.
     */
    @GET("chat/messages")
    fun chatMessages(@Header("Authorization") authorization: String, @Query("before") before: String?): Single<List<ChatMessage>>

    @POST("chat/messages")
    fun sendChatMessage(@Header("Authorization") authorization: String, @Body body: JsonObject): Single<ChatMessage>

    /**
     * The image RequestBody is sent as the raw body, and the caption goes in the text query
     * parameter.
     */
    @POST("chat/images")
    fun sendChatImage(@Header("Authorization") authorization: String, @Query("text") text: String?, @Body image: RequestBody): Single<ChatMessage>

    @POST("chat/answer")
    fun answerChat(@Header("Authorization") authorization: String, @Body body: JsonObject): Single<JsonObject>

    @GET("cities")
    fun cities(): Single<List<City>>

    @GET("departments")
    fun departments(@Query("cityId") cityId: Int): Single<List<AddressItem>>

    @GET("departments/info")
    fun departmentsInfo(@Query("cityId") cityId: Int): Single<List<model.Department>>

    /**
     * Turns a coordinate into one AddressItem for the given city.
     */
    @GET("delivery")
    fun delivery(@Query("cityId") cityId: Int, @Query("lat") latitude: Double, @Query("lng") longitude: Double): Single<AddressItem>

    @GET("search")
    fun search(@Query("cityId") cityId: Int, @Query("type") type: String, @Query("query") query: String): Single<List<AddressItem>>

    /**
     * Saving a delivery option can return a stop list.
     */
    @POST("delivery-option")
    fun saveDeliveryOption(@Header("Authorization") authorization: String?, @Body option: JsonObject): Single<StopListResponse>

    @GET("catalog")
    fun catalog(@Query("cityId") cityId: Int, @Query("sort") sort: String): Single<CatalogResponse>

    @GET("catalog/search")
    fun searchDishes(@Query("cityId") cityId: Int, @Query("query") query: String): Single<List<DishItem>>

    @GET("stories")
    fun stories(): Single<List<StoryItem>>

    @GET("orders/current")
    fun currentOrders(@Header("Authorization") authorization: String): Single<List<CurrentOrder>>

    /**
     * cart and updateCart accept a null header, so they also work without a token.
     */
    @GET("cart")
    fun cart(@Header("Authorization") authorization: String?): Single<CartResponse>

    @GET("products/{id}")
    fun product(@Path("id") id: Int): Single<ProductResponse>

    @GET("cart/recommended")
    fun recommended(@Header("Authorization") authorization: String): Single<List<CartItem>>

    @POST("cart/additional")
    fun updateAdditional(@Header("Authorization") authorization: String, @Body item: JsonObject): Single<CartResponse>

    @DELETE("cart")
    fun clearCart(@Header("Authorization") authorization: String): Single<CartResponse>

    @POST("cart/items")
    fun updateCart(@Header("Authorization") authorization: String?, @Body item: JsonObject): Single<CartResponse>

    @GET("pages/{id}")
    fun promoPage(@Path("id") id: Int): Single<PromoPage>

    @GET("orders/to-rate")
    fun ordersToRate(@Header("Authorization") authorization: String): Single<List<OrderToRate>>

    @GET("year-review")
    fun yearReview(@Header("Authorization") authorization: String): Single<YearReview>

    @GET("cart/promos")
    fun promos(@Header("Authorization") authorization: String): Single<List<Promo>>

    @POST("cart/promo")
    fun applyPromo(@Header("Authorization") authorization: String, @Body promo: JsonObject): Single<CartResponse>

    @DELETE("cart/promo")
    fun removePromo(@Header("Authorization") authorization: String): Single<CartResponse>

    @GET("cart/bonuses")
    fun bonuses(@Header("Authorization") authorization: String): Single<Bonuses>

    @POST("cart/bonuses")
    fun spendBonuses(@Header("Authorization") authorization: String, @Body amount: JsonObject): Single<CartResponse>

    @GET("checkout")
    fun checkout(@Header("Authorization") authorization: String): Single<Checkout>

    @POST("checkout")
    fun saveCheckout(@Header("Authorization") authorization: String, @Body choices: JsonObject): Single<Checkout>

    @POST("orders")
    fun placeOrder(@Header("Authorization") authorization: String, @Body order: JsonObject): Single<PlacedOrder>

    @GET("orders")
    fun orders(@Header("Authorization") authorization: String): Single<List<Order>>

    /**
     * order and courierPosition take the id as a String path segment, while rateOrder, payTips and
     * tips take an Int; both forms fill {id}.
     */
    @GET("orders/{id}")
    fun order(@Header("Authorization") authorization: String, @Path("id") orderId: String): Single<Order>

    @GET("orders/{id}/courier")
    fun courierPosition(@Header("Authorization") authorization: String, @Path("id") orderId: String): Single<CourierPosition>

    @POST("orders/{id}/rating")
    fun rateOrder(@Header("Authorization") authorization: String, @Path("id") orderId: Int, @Body rating: JsonObject): Single<JsonObject>

    /**
     * TipsPresenter reads an optional paymentUrl from this response.
     */
    @POST("orders/{id}/tips")
    fun payTips(@Header("Authorization") authorization: String, @Path("id") orderId: Int, @Body tips: JsonObject): Single<JsonObject>

    /**
     * TipsPresenter reads status from this response, and TipsReceiptPresenter reads receiptUrl.
     */
    @GET("orders/{id}/tips")
    fun tips(@Header("Authorization") authorization: String, @Path("id") orderId: Int): Single<JsonObject>

    @GET("orders/{id}/payment")
    fun paymentStatus(@Header("Authorization") authorization: String, @Path("id") orderId: Int): Single<JsonObject>

    /**
     * Removing a pay card returns the updated User.
     */
    @DELETE("pay-cards/{id}")
    fun removePayCard(@Header("Authorization") authorization: String, @Path("id") id: String): Single<User>

    @POST("profile")
    fun saveProfile(@Header("Authorization") authorization: String, @Body changes: JsonObject): Single<User>

    @DELETE("profile")
    fun removeProfile(@Header("Authorization") authorization: String): Single<JsonObject>

    @GET("sbp/banks")
    fun sbpBanks(): Single<List<PaymentMember>>

    @GET("bonuses/forecast")
    fun bonusForecast(@Header("Authorization") authorization: String): Single<JsonObject>

    /**
     * The catalog is grouped by category, and each category holds its DishItems.
     */
    class CatalogResponse(val categories: List<Category>) {
        class Category(val id: Int, val name: String, val products: List<DishItem>)
    }

    class DishItem(
        val id: Int,
        val categoryId: Int,
        val name: String,
        val price: Float,
        val weight: String?,
        val photo: String?,
        val tagIcons: List<String>?,
        val hasDiscount: Boolean
    )

    class ProductResponse(val product: CatalogItem, val excludeIngredients: List<ExcludeIngredient>, val isCombo: Boolean, val isAvailable: Boolean)

    /**
     * Each field name must match the JSON key. OrdersFragment formats number, statusName and
     * total, and tipTypes is the list TipsPresenter.setOrder filters.
     */
    class Order(
        val orderId: Int,
        val number: String,
        val status: String,
        val statusName: String,
        val total: Float,
        val items: List<CartItem>?,
        val address: String?,
        val rating: Float?,
        val tipTypes: List<PaymentType>?
    )

    class CourierPosition(val latitude: Double, val longitude: Double, val deliveryType: String?)

    class PromoPage(val id: Int, val title: String, val text: String?, val image: String?)

    /**
     * UserYearReviewFragment shows all three fields; a null favouriteDish clears its text.
     */
    class YearReview(val ordersCount: Int, val favouriteDish: String?, val bonuses: Int)

    class StoryItem(val pageId: Int, val title: String, val preview: String)

    /**
     * additional has a Kotlin default of null for callers that build the object in code.
     */
    class CartResponse(
        val items: List<CartItem>,
        val itemCount: Int,
        val totalAmount: Float,
        val minimumAmount: Float,
        val stopList: List<StopListNewDialog.Stop>?,
        val additional: List<Additional>? = null
    )

    /**
     * Checkout repeats the cart totals and adds discount, bonuses, delivery cost, payment types
     * and banknotes.
     */
    class Checkout(
        val items: List<CartItem>,
        val itemCount: Int,
        val totalAmount: Float,
        val minimumAmount: Float,
        val purchasedAmount: Float,
        val discount: Float,
        val bonusesSpent: Int,
        val bonusesGained: Int,
        val deliveryCost: Double?,
        val freeDeliveryThreshold: Double?,
        val total: Float,
        val nearestDate: Long,
        val deliveryOption: JsonObject?,
        val paymentTypes: List<PaymentType>,
        val compensations: List<CompensationItem>,
        val banknotes: List<Int>,
        val email: String?,
        val cardKey: String
    )

    /**
     * Every field can be null, so callers must check orderId, stopList and timeChanged separately.
     */
    class PlacedOrder(
        val orderId: Int?,
        val number: String?,
        val paymentUrl: String?,
        val stopList: List<StopListNewDialog.Stop>?,
        val timeChanged: TimeChanged?
    )

    class TimeChanged(val message: String, val date: Long)

    class Bonuses(val balance: Int, val available: Int, val spent: Int)

    class Additional(val id: Int, val name: String, val price: Float, val count: Int)

    class OrderToRate(val orderId: Int, val number: String, val date: Long, val photos: List<String>?)

    /**
     * A single entry from departments, delivery or search; a non-null departmentId marks a
     * department.
     */
    class AddressItem(
        val departmentId: Int?,
        val title: String?,
        val subtitle: String?,
        val latitude: Double,
        val longitude: Double,
        val priceTime: PriceTime?
    ) {
        // For example, departmentId 7 gives Address.Department(7, title, subtitle, point), and a
        // null departmentId gives Address.User.Delivery with priceTime; both use
        // LocationPoint(latitude, longitude).
        fun toAddress(): Address = LocationPoint(latitude, longitude).let {
            if (departmentId != null) Address.Department(departmentId, title, subtitle, it)
            else Address.User.Delivery(title, subtitle, it, priceTime)
        }
    }

    class StopListResponse(val stopList: List<StopListNewDialog.Stop>)

    @GET("bonuses/program")
    fun bonusProgram(): Single<BonusProgram>

    /**
     * bonusCard reads the user's card, and registerBonusCard posts a free-form registration body
     * that returns it.
     */
    @GET("bonuses/card")
    fun bonusCard(@Header("Authorization") authorization: String): Single<User.BonusCard>

    @POST("bonuses/card")
    fun registerBonusCard(@Header("Authorization") authorization: String, @Body registration: JsonObject): Single<User.BonusCard>
}

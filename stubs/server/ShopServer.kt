/*
 * Stand-in for the shop's HTTP API, which can't be had here: okhttp's MockWebServer with a Dispatcher, JSON in and
 * out, in-memory state. Only the endpoints the app calls. start() points the app's API URL (BuildOptions) at it.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ShopServer : Dispatcher() {

    private val gson = Gson()
    private val web = MockWebServer().also { it.dispatcher = this }

    /** The error reports the app posted to the log endpoint. */
    val logs = LinkedBlockingQueue<JsonObject>()

    /** The shop's settings for the app. */
    var bonusSystemEnabled = true

    /** Users by their login token; each a profile with its saved addresses and unread chat messages. */
    private val users = mutableMapOf<String, JsonObject>()

    /** Registers a user as if they had logged in; gives their token. */
    fun addUser(phone: String, name: String? = null): String = UUID.randomUUID().toString().also { token ->
        users[token] = JsonObject().apply {
            addProperty("phone", phone)
            addProperty("name", name)
            add("payCards", JsonArray())
            add("addresses", JsonArray())
            addProperty("unread", 0)
        }
    }

    /** A user's record, to change it as the shop would (cards, referral code, bonus card, addresses, unread count). */
    fun user(token: String): JsonObject = users.getValue(token)

    val url: String get() = "http://127.0.0.1:${web.port}/api/"

    fun start(): ShopServer = apply {
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("api.url", url)
    }

    fun stop() = web.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        when ("${request.method} ${request.requestUrl!!.encodedPath.removePrefix("/api/")}") {
            "POST log" -> {
                logs += body(request)
                MockResponse()
            }
            "GET settings" -> json(JsonObject().apply {
                add("bonusSystem", JsonObject().apply { addProperty("isEnabled", bonusSystemEnabled) })
            })
            "GET profile" -> userOf(request)?.let(::json) ?: unauthorized
            "GET addresses" -> userOf(request)?.let { json(it["addresses"]) } ?: unauthorized
            "GET chat/unread" -> userOf(request)?.let { json(JsonObject().apply { add("count", it["unread"]) }) } ?: unauthorized
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(500).setBody(e.toString())
    }

    private val unauthorized get() = MockResponse().setResponseCode(401)

    private fun userOf(request: RecordedRequest) = users[request.getHeader("Authorization")?.removePrefix("Bearer ")]

    private fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))

    private fun body(request: RecordedRequest): JsonObject = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
}

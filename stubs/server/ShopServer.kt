/*
 * Stand-in for the shop's HTTP API, which can't be had here: okhttp's MockWebServer with a Dispatcher, JSON in and
 * out, in-memory state. Only the endpoints the app calls. start() points the app's API URL (BuildOptions) at it.
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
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
            else -> MockResponse().setResponseCode(404)
        }
    } catch (e: Exception) {
        MockResponse().setResponseCode(500).setBody(e.toString())
    }

    private fun body(request: RecordedRequest): JsonObject = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
}

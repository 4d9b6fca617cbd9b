package network

import java.io.IOException
import java.net.ServerSocket
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class FallbackInterceptorTest {

    private val fallback = MockWebServer()
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Before
    fun setUp() {
        fallback.start()
        System.setProperty("fallback.url", fallback.url("/api/").toString())
    }

    @After
    fun tearDown() = fallback.shutdown()

    private fun request() = Request.Builder().url("http://127.0.0.1:$closedPort/api/catalog?city=2").build()

    @Test
    fun refusedMainHostIsRetriedOnFallbackWithSamePathAndQuery() {
        fallback.enqueue(MockResponse().setBody("ok"))
        val body = ApiClient.okHttpClient.newCall(request()).execute().use { it.body!!.string() }
        assertEquals("ok", body)
        assertEquals("/api/catalog?city=2", fallback.takeRequest().path)
    }

    @Test
    fun canceledCallIsNotRetried() {
        val call = ApiClient.okHttpClient.newCall(request())
        call.cancel()
        assertThrows(IOException::class.java) { call.execute() }
        assertEquals(0, fallback.requestCount)
    }
}

package app.errorlog

import org.robolectric.RuntimeEnvironment
import credentials.CredentialStore
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.http.Body
import retrofit2.http.POST
import testing.AppTest

class HttpErrorLoggerTest : AppTest() {

    interface FailingCalls {
        @POST("log")
        fun unreadable(@Body body: String): Completable

        @POST("missing")
        fun missing(@Body body: String): Completable
    }

    private val credentials = CredentialStore(RuntimeEnvironment.getApplication()).apply { accessToken = "t-42" }
    private val api = ApiClient.retrofit(HttpErrorLogger(credentials)).create(FailingCalls::class.java)

    @Test
    fun serverErrorIsReportedWithUrlMessageAndToken() {
        api.unreadable("x").onErrorComplete().blockingAwait()
        val log = server.logs.poll(5, TimeUnit.SECONDS)!!
        assertEquals("127", log["host"].asString)
        assertEquals("error", log["type"].asString)
        assertEquals("${server.url}log Server Error", log["error"].asString)
        assertEquals("t-42", log["token"].asString)
    }

    @Test
    fun aReportThatFailsIsNoUndeliveredError() {
        val undelivered = LinkedBlockingQueue<Throwable>()
        RxJavaPlugins.setErrorHandler(undelivered::add)
        System.setProperty("api.url", "${server.url}nowhere/")
        api.unreadable("x").onErrorComplete().blockingAwait()
        assertNull(undelivered.poll(2, TimeUnit.SECONDS))
    }

    @Test
    fun notFoundSendsNothing() {
        api.missing("x").onErrorComplete().blockingAwait()
        assertNull(server.logs.poll(1, TimeUnit.SECONDS))
    }
}

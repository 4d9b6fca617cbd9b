/*
 * Reports HTTP 500 errors to the API's log endpoint and ignores every other status code.
 * handleHttpException builds a BodyLog from the failed request and sends it through a Retrofit
 * service, which is created lazily the first time a 500 arrives. The request runs on the io
 * scheduler and does not block the caller, and its result and failures are dropped.
 */
package app.errorlog

import config.BuildOptions
import credentials.CredentialStore
import logging.BodyLog
import network.ApiClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.obterel.android.network.deprecated.LogMethods
import schedulers.AppSchedulers

class HttpErrorLogger(private val credentialStore: CredentialStore) {

    /**
     * Built once, on the first send, and reuses the shared OkHttp client.
     */
    private val logMethods by lazy {
        Retrofit.Builder()
            .baseUrl(API_URL)
            .client(ApiClient.okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(LogMethods::class.java)
    }

    fun handleHttpException(e: HttpException) {
        // buildBodyLog returns null for any code but 500, so the check below only repeats that
        // rule.
        val dto = buildBodyLog(e) ?: return
        if (e.code() == 500) sendServerErrorLog(dto)
    }

    private fun buildBodyLog(e: HttpException): BodyLog? {
        if (e.code() != 500) return null
        return BodyLog(
            // first label of the API host name
            host = API_URL.let { it.substring(it.indexOf("//") + 2, it.indexOf('.')) },
            type = "error",
            error = describeException(e),
            token = credentialStore.accessToken
        )
    }

    private fun describeException(e: HttpException): String {
        // The non-null assertion requires the exception to carry a response.
        val url = e.response()!!.raw().request.url.toString()
        return "$url ${e.message()}"
    }

    /**
     * The empty handlers discard both the result and any failure.
     */
    private fun sendServerErrorLog(logDto: BodyLog) {
        logMethods
            .logInternalServerError(logDto)
            .subscribeOn(AppSchedulers.io())
            .subscribe({}, {})
    }

    companion object {
        /**
         * This getter reads BuildOptions again on every access.
         */
        private val API_URL get() = BuildOptions.API_URL
    }
}

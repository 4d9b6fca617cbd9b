/*
 * Builds the Retrofit client and turns failed HTTP calls into typed app exceptions. Each RxJava
 * Single, Completable or Observable from an API method first hands any HttpException to the
 * HttpErrorLogger. The error is then remapped by serverError, which parses the JSON error body.
 */
package network

import app.errorlog.HttpErrorLogger
import com.google.gson.Gson
import config.BuildOptions
import errors.ServerException
import exceptions.ValidationException
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import remote.RemoteErrors

object ApiClient {

    /**
     * One lazily built OkHttpClient is shared by every Retrofit instance created here.
     */
    val okHttpClient: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(FallbackInterceptor()).build() }

    fun retrofit(httpErrorLogger: HttpErrorLogger): Retrofit = Retrofit.Builder()
        .baseUrl(BuildOptions.API_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(ErrorLoggingCallAdapterFactory(httpErrorLogger))
        .build()

    private class ErrorLoggingCallAdapterFactory(private val httpErrorLogger: HttpErrorLogger) : CallAdapter.Factory() {

        private val rx = RxJava3CallAdapterFactory.create()

        override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            @Suppress("UNCHECKED_CAST")
            val adapter = rx.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
            val log = { e: Throwable -> if (e is HttpException) httpErrorLogger.handleHttpException(e) }
            // Delegation keeps the wrapped adapter's responseType, so only adapt differs.
            return object : CallAdapter<Any, Any> by adapter {
                /**
                 * doOnError runs before the remap, so the logger still sees the raw HttpException.
                 * Other types, such as Flowable or Maybe, pass through unchanged.
                 */
                override fun adapt(call: Call<Any>): Any = when (val source = adapter.adapt(call)) {
                    is Single<*> -> source.doOnError(log).onErrorResumeNext { Single.error(serverError(it)) }
                    is Completable -> source.doOnError(log).onErrorResumeNext { Completable.error(serverError(it)) }
                    is Observable<*> -> source.doOnError(log).onErrorResumeNext { Observable.error(serverError(it)) }
                    else -> source
                }
            }
        }
    }

    fun serverError(e: Throwable): Throwable {
        // The error body can be read only once. A non-HTTP error, or one without a body, is
        // returned as it is.
        val body = (e as? HttpException)?.response()?.errorBody()?.string() ?: return e
        val error = runCatching { Gson().fromJson(body, ErrorBody::class.java) }.getOrNull() ?: return e
        // The order sets precedence: a body with both code and message becomes
        // ValidationException. Unparseable or null JSON keeps the original error.
        return when {
            error.code != null || error.violations != null -> ValidationException(error.message, error.code, error.violations)
            error.detail != null -> RemoteErrors.DetailedException(error.detail)
            error.message != null -> ServerException(error.message)
            else -> e
        }
    }

    private class ErrorBody(
        val message: String?,
        val detail: String?,
        val code: String?,
        val violations: List<ValidationException.Violation>?
    )
}

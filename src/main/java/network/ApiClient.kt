package network

import app.errorlog.HttpErrorLogger
import config.BuildOptions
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

/** The app's one OkHttpClient, and the shop API's Retrofit, which hands HTTP errors to HttpErrorLogger. */
object ApiClient {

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
            return object : CallAdapter<Any, Any> by adapter {
                override fun adapt(call: Call<Any>): Any = when (val source = adapter.adapt(call)) {
                    is Single<*> -> source.doOnError(log)
                    is Completable -> source.doOnError(log)
                    is Observable<*> -> source.doOnError(log)
                    else -> source
                }
            }
        }
    }
}

package network

import config.BuildOptions
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

internal class FallbackInterceptor : Interceptor {

	private val baseUrl = BuildOptions.FALLBACK_URL.toHttpUrlOrNull()

	// On a network failure, the request is sent once more to the fallback host.
	override fun intercept(chain: Interceptor.Chain): Response = try {
		chain.proceed(chain.request())
	} catch (e: IOException) {
		// Cancellation also arrives as an IOException; it is not retried.
		if (e.message == "Canceled") throw e
		// If FALLBACK_URL does not parse, the original failure propagates.
		val base = baseUrl ?: throw e
		val url = chain.request().url.newBuilder()
			.scheme(base.scheme)
			.host(base.toUrl().toURI().host)
			.port(base.port)
			.build()
		chain.proceed(chain.request().newBuilder().url(url).build())
	}
}

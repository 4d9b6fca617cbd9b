/*
 * Build constants; the API and fallback URLs can be overridden by JVM system properties, read on
 * every access.
 */
package config

object BuildOptions {
    val API_URL: String get() = System.getProperty("api.url") ?: "https://shop-mobile.example/api/"
    const val VERSION_NAME = "1.53.03"
    const val TESTER_OPTIONS_AVAILABLE = false
    val FALLBACK_URL: String get() = System.getProperty("fallback.url") ?: "https://fallback.store-api.example/api/"
}

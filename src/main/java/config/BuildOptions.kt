package config

/** The shop server's base URLs; the system properties "api.url" and "fallback.url" point them elsewhere. */
object BuildOptions {
    val API_URL: String get() = System.getProperty("api.url") ?: "https://shop-mobile.example/api/"
    /** This build's version, as the shop's settings name the latest one. */
    const val VERSION_NAME = "1.53.03"
    /** Tester builds show the debug menu. */
    const val TESTER_OPTIONS_AVAILABLE = false
    val FALLBACK_URL: String get() = System.getProperty("fallback.url") ?: "https://fallback.store-api.example/api/"
}

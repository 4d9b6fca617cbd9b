package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds (the stand-in answers on its own threads); fails naming [what]. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(condition).getOrDefault(false)) return
        Thread.sleep(20)
    }
    throw AssertionError("not seen: $what")
}

/** Starts the app as at a later start (the tutorial seen, Москва chosen), logged in with [token] (a guest if null). */
fun startApp(token: String?, intent: android.content.Intent? = null): ru.obterel.android.MainActivity {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    credentials.CredentialStore(app).token = token
    ru.obterel.android.data.cache.AppCache(app).cityId = 1
    appsettings.AppSettings(app).setTutorialShown()
    return org.robolectric.Robolectric.buildActivity(ru.obterel.android.MainActivity::class.java, intent).setup().get()
}

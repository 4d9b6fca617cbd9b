package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

fun waitFor(what: String, condition: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (runCatching(condition).getOrDefault(false)) return
        Thread.sleep(20)
    }
    throw AssertionError("not seen: $what")
}

fun startApp(token: String?, intent: android.content.Intent? = null): ru.obterel.android.MainActivity {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    credentials.CredentialStore(app).token = token
    ru.obterel.android.data.cache.AppCache(app).cityId = 1
    appsettings.AppSettings(app).setTutorialShown()
    return org.robolectric.Robolectric.buildActivity(ru.obterel.android.MainActivity::class.java, intent).setup().get()
}

package ru.obterel.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import credentials.CredentialStore
import ru.obterel.android.data.cache.AppCache
import java.io.File
import appsettings.AppSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import server.ShopServer

/**
 * The start command (README): runs the app from MainActivity against the shop-server stand-in, prints the texts the
 * screen shows and saves a picture of it as target/start.png (with the side menu open: target/start-menu.png). With -Dstart.phone=79991234567 (and -Dstart.name=Иван)
 * the stand-in knows that user and the app starts logged in as them; without it, as a guest. A fresh start shows the
 * tutorial; with -Dstart.city=1 (a later start) the city was chosen before and the main screen opens, with its side menu.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = ShopServer().start()
        CredentialStore(RuntimeEnvironment.getApplication()).token =
            System.getProperty("start.phone")?.let { server.addUser(it, System.getProperty("start.name")) }
        System.getProperty("start.city")?.let {
            AppCache(RuntimeEnvironment.getApplication()).cityId = it.toInt()
            AppSettings(RuntimeEnvironment.getApplication()).setTutorialShown()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        show(activity, "start")
        // the side menu, as the user opens it
        activity.findViewById<DrawerLayout>(R.id.drawer)?.let {
            it.openDrawer(GravityCompat.START, false)
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, "start-menu")
        }
        server.stop()
    }

    /** Prints what the screen shows and saves its picture as target/[name].png. */
    private fun show(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        println("== the screen shows:")
        texts(root).forEach { println("  $it") }
        val picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/$name.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

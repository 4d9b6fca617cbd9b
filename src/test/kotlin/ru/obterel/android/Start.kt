/*
 * Launches MainActivity under Robolectric against the test shop server and captures the screen.
 * System properties can first sign a user in and pick a city. The test then prints every visible
 * text and saves a 480 by 800 PNG, once as launched and once with the navigation drawer open if
 * the layout has a drawer.
 */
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

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val server = ShopServer().start()
        // With start.phone set, the value from addUser becomes the stored token. Without it the
        // token is set to null, so the app starts signed out.
        CredentialStore(RuntimeEnvironment.getApplication()).token =
            System.getProperty("start.phone")?.let { server.addUser(it, System.getProperty("start.name")) }
        // start.city must parse as an integer or toInt throws. Setting it also marks the tutorial
        // as shown.
        System.getProperty("start.city")?.let {
            AppCache(RuntimeEnvironment.getApplication()).cityId = it.toInt()
            AppSettings(RuntimeEnvironment.getApplication()).setTutorialShown()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the main looper 50 times with a 20 ms sleep between passes, which allows at least
        // one second for server replies to be posted before the first snapshot.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        show(activity, "start")
        activity.findViewById<DrawerLayout>(R.id.drawer)?.let {
            // Opening the drawer without animation lets a single idle settle it before drawing.
            it.openDrawer(GravityCompat.START, false)
            shadowOf(Looper.getMainLooper()).idle()
            show(activity, "start-menu")
        }
        server.stop()
    }

    private fun show(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        // Exact measure specs force the decor view to 480 by 800 whatever the emulated display is,
        // so it matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        println("== the screen shows:")
        texts(root).forEach { println("  $it") }
        val picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/$name.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/$name.png")
    }

    /**
     * Walks the tree depth first in child order. A hidden view drops its whole subtree, and
     * TextView subclasses such as buttons add their non-blank text. Any other leaf adds nothing.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

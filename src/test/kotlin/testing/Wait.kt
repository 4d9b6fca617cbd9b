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

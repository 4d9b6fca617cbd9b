/*
 * Small helpers for dp units, visibility, list scrolling and debounced clicks.
 */
package extensions

import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun Fragment.dpToPx(dp: Int): Float = dp * resources.displayMetrics.density

/**
 * Both aliases use dp, which truncates and uses the system density, while the Fragment version
 * returns an unrounded Float.
 */
val Int.dpToPx: Int get() = dp

val Int.dpInt: Int get() = dp

fun View.makeGone() = gone()

fun View.makeVisible() = visible()

fun RecyclerView.scrollToCategoryPosition(position: Int, direction: Int) {
    val count = adapter?.itemCount ?: return
    // The target is position minus direction, clamped to the list. Position 0 with direction 1
    // scrolls to 0, and an empty list does nothing.
    if (count > 0) smoothScrollToPosition((position - direction).coerceIn(0, count - 1))
}

fun RecyclerView.scrollToItem(position: Int) {
    (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0) ?: scrollToPosition(position)
}

fun View.setOnDebouncedClickListener(intervalMs: Long, action: () -> Unit) {
    var last: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // The first click always runs. A click within intervalMs of the last accepted one is
        // dropped and does not restart the wait.
        if (last.let { it == null || now - it >= intervalMs }) {
            last = now
            action()
        }
    }
}

package extensions

import android.os.SystemClock
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

fun Fragment.dpToPx(dp: Int): Float = dp * resources.displayMetrics.density

val Int.dpToPx: Int get() = dp

val Int.dpInt: Int get() = dp

fun View.makeGone() = gone()

fun View.makeVisible() = visible()

/** Scrolls a strip to the item at [position], with its neighbour on the side of [direction] (-1 next, 1 previous). */
fun RecyclerView.scrollToCategoryPosition(position: Int, direction: Int) {
    val count = adapter?.itemCount ?: return
    if (count > 0) smoothScrollToPosition((position - direction).coerceIn(0, count - 1))
}

/** Puts the item at [position] at the top of the list. */
fun RecyclerView.scrollToItem(position: Int) {
    (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0) ?: scrollToPosition(position)
}

/** A click listener that ignores clicks within [intervalMs] of the last one. */
fun View.setOnDebouncedClickListener(intervalMs: Long, action: () -> Unit) {
    var last: Long? = null
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last.let { it == null || now - it >= intervalMs }) {
            last = now
            action()
        }
    }
}

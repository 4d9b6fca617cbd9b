/*
 * After each layout while the view is shown, reports how many pixels its bottom sits below the
 * window's visible frame. For example, a y position of 1500, a height of 300 and a visible bottom
 * of 1600 give 200.
 */
package extensions

import android.graphics.Rect
import android.view.View

interface OverlapListener {
    fun onOverlap(overlap: Int)
}

fun View.setOverlapListener(listener: OverlapListener) = viewTreeObserver.addOnGlobalLayoutListener {
    val visible = Rect().also(::getWindowVisibleDisplayFrame)
    val location = IntArray(2).also(::getLocationInWindow)
    val overlap = location[1] + height - visible.bottom
    if (isShown && overlap > 0) listener.onOverlap(overlap)
}

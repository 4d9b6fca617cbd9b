package insets

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

private val View.bars get() = ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: Insets.NONE

/** Pads the view's top by the status bar. */
fun View.paddingTop() = setPadding(paddingLeft, bars.top, paddingRight, paddingBottom)

/** Keeps the view above the navigation bar. */
fun View.marginBottom() {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = bars.bottom
    requestLayout()
}

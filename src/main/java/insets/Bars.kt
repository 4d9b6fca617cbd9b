/*
 * Applies the current system-bar insets once, as top padding or as bottom margin.
 */
package insets

import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * There are no root insets before the view is attached, so the insets fall back to zero.
 */
private val View.bars get() = ViewCompat.getRootWindowInsets(this)?.getInsets(WindowInsetsCompat.Type.systemBars()) ?: Insets.NONE

fun View.paddingTop() = setPadding(paddingLeft, bars.top, paddingRight, paddingBottom)

fun View.marginBottom() {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = bars.bottom
    requestLayout()
}

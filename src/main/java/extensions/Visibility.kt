/*
 * Helpers for visibility, dp conversion, night mode and accessibility.
 */
package extensions

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.show() = visible()

fun View.animateShow() {
    // Alpha is set to 0 before the view becomes visible, so it fades in without first appearing
    // opaque.
    alpha = 0f
    visible()
    animate().alpha(1f)
}

fun View.hide() = gone()

/**
 * Uses the system density and truncates: 3 at density 2.625 is 7.875, which gives 7.
 */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun Context.isNightMode() =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun View.handleAccessibility(setup: (androidx.core.view.accessibility.AccessibilityNodeInfoCompat) -> Unit) =
    androidx.core.view.ViewCompat.setAccessibilityDelegate(this, object : androidx.core.view.AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(host: View, info: androidx.core.view.accessibility.AccessibilityNodeInfoCompat) {
            // super fills in the defaults first, so setup can override them. Setting this delegate
            // replaces any delegate already set.
            super.onInitializeAccessibilityNodeInfo(host, info)
            setup(info)
        }
    })

package insets

import android.view.View
import androidx.core.view.ViewCompat

/** Runs [block] on the view each time the window's insets reach it. */
fun View.applyInsets(block: View.() -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.block()
        insets
    }
}


package insets

import android.view.View
import androidx.core.view.ViewCompat
import dev.chrisbanes.insetter.applyInsetter

/** Runs [block] on the view each time the window's insets reach it. */
fun View.applyInsets(block: View.() -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.block()
        insets
    }
}


/** Fits [view] to the window's insets as [setup] says (Insetter's DSL). */
fun applyWindowInsets(view: View, setup: dev.chrisbanes.insetter.InsetterDsl.() -> Unit) = view.applyInsetter(setup)

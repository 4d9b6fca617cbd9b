package insets

import android.view.View
import androidx.core.view.ViewCompat
import dev.chrisbanes.insetter.applyInsetter

fun View.applyInsets(block: View.() -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        view.block()
        insets
    }
}


fun applyWindowInsets(view: View, setup: dev.chrisbanes.insetter.InsetterDsl.() -> Unit) = view.applyInsetter(setup)

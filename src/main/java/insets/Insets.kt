/*
 * Helpers that register window-insets listeners on a view or hand the setup to the Insetter
 * library.
 */
package insets

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import dev.chrisbanes.insetter.applyInsetter

fun View.applyInsets(block: View.() -> Unit) = applyWindowInsets { view, _ -> view.block() }

fun View.applyWindowInsets(block: (View, WindowInsetsCompat) -> Unit) = ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
    block(view, insets)
    // The insets are returned unconsumed, so child views still receive them.
    insets
}

fun applyWindowInsets(view: View, setup: dev.chrisbanes.insetter.InsetterDsl.() -> Unit) = view.applyInsetter(setup)

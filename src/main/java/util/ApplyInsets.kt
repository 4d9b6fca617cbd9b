package util

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Runs [block] with the view and the system bars' insets each time the window's insets reach it. */
fun View.applyInsets(block: (View, Insets) -> Unit) {
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        block(view, insets.getInsets(WindowInsetsCompat.Type.systemBars()))
        insets
    }
}

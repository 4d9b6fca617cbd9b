/*
 * Passes only the system bar insets to the block, through the applyWindowInsets helper.
 */
package util

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import insets.applyWindowInsets

fun View.applyInsets(block: (View, Insets) -> Unit) = applyWindowInsets { view, insets -> block(view, insets.getInsets(WindowInsetsCompat.Type.systemBars())) }

/*
 * MaterialButton with a loading flag and small helpers for the start icon.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.google.android.material.button.MaterialButton

class GoulashButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {

    var isLoading = false
        set(value) {
            field = value
            // Loading blocks clicks and dims the button to 60% alpha; isEnabled is left unchanged.
            isClickable = !value
            alpha = if (value) 0.6f else 1f
        }

    enum class IconTint { Default }

    fun setStartIconDrawable(@DrawableRes icon: Int) = setIconResource(icon)

    fun setStartIconTint(tint: IconTint) {
        // Default clears the tint, so the icon draws in its own colors.
        if (tint == IconTint.Default) iconTint = null
    }
}

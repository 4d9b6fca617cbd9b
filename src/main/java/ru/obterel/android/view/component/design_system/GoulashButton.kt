package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import com.google.android.material.button.MaterialButton

/** The shop's button, with an icon before its text; while [isLoading] it takes no clicks. */
class GoulashButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {

    var isLoading = false
        set(value) {
            field = value
            isClickable = !value
            alpha = if (value) 0.6f else 1f
        }

    /** Default keeps the icon's own colours. */
    enum class IconTint { Default }

    /** 0: no icon. */
    fun setStartIconDrawable(@DrawableRes icon: Int) = setIconResource(icon)

    fun setStartIconTint(tint: IconTint) {
        if (tint == IconTint.Default) iconTint = null
    }
}

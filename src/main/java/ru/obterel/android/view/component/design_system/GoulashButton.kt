package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/** The shop's button; while [isLoading] it takes no clicks. */
class GoulashButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialButton(context, attrs) {

    var isLoading = false
        set(value) {
            field = value
            isClickable = !value
            alpha = if (value) 0.6f else 1f
        }
}

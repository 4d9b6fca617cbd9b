/*
 * Makes a centred text tab on a grey background, whose size preset sets both the text size and the
 * padding.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import ru.obterel.android.R

class GoulashTab(context: Context) : AppCompatTextView(context) {

    enum class Size(val textSp: Float, val paddingDp: Int) { S(14f, 12), M(16f, 16) }

    var tabSize = Size.M
        set(value) {
            field = value
            textSize = value.textSp
            // Converts dp to pixels through the screen density; for example, size M at density 2
            // gives 32 px horizontally and 16 px vertically.
            val padding = (value.paddingDp * resources.displayMetrics.density).toInt()
            setPadding(padding, padding / 2, padding, padding / 2)
        }

    init {
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.background_additional_product_grey)
        tabSize = Size.M
    }
}

/*
 * Horizontal menu row: a label that fills the remaining width and a small round dot that
 * setNotificationShowing toggles. The label's initial text comes from android:text in XML, either
 * as a resource reference or as a literal.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class MenuRowView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private val label = TextView(context)

    private val dot = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFFE53935.toInt())
        }
        visibility = GONE
    }

    var text: CharSequence
        get() = label.text
        set(value) { label.text = value }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val ns = "http://schemas.android.com/apk/res/android"
        // Returns 0 when the attribute is not a reference or attrs is null. The code then falls
        // back to the literal value, or to an empty label when the attribute is missing.
        val res = attrs?.getAttributeResourceValue(ns, "text", 0) ?: 0
        label.text = if (res != 0) context.getText(res) else attrs?.getAttributeValue(ns, "text").orEmpty()
        addView(label, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // 8dp is converted to pixels by hand, and the same value sets both the dot size and its
        // gap from the label.
        val size = (8 * resources.displayMetrics.density).toInt()
        addView(dot, LayoutParams(size, size).apply { marginStart = size })
    }

    fun setNotificationShowing(showing: Boolean) {
        dot.visibility = if (showing) VISIBLE else GONE
    }
}

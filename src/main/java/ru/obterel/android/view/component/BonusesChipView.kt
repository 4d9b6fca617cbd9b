/*
 * Pill-shaped, clickable chip that shows one line of bonus text. The bonus text and the register
 * flag are stored separately, and render picks which one to display, so the setters can be called
 * in any order without losing either value.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import extensions.dp
import ru.obterel.android.R

class BonusesChipView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * Given a fixed id so it can be found with findViewById.
     */
    val textView: TextView = TextView(context).apply {
        id = R.id.bonusesText
        maxLines = 1
        setTextColor(0xFF222222.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
    }

    private var bonusesText: String = ""
    private var showRegisterBonus: Boolean = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        setPadding(12.dp, 6.dp, 12.dp, 6.dp)
        background = GradientDrawable().apply {
            cornerRadius = 16.dp.toFloat()
            setColor(0xFFFFF1D6.toInt())
        }
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Returns what is displayed, which is the register string while the flag is on, not
     * bonusesText.
     */
    val text: CharSequence
        get() = textView.text

    fun setText(text: String) {
        bonusesText = text
        render()
    }

    fun setShowRegisterBonus(show: Boolean) {
        showRegisterBonus = show
        render()
    }

    private fun render() {
        // The flag wins over the text. For example, setText("120") followed by
        // setShowRegisterBonus(true) shows the register string; turning the flag off shows "120"
        // again.
        textView.text = if (showRegisterBonus) context.getString(R.string.bonuses_register) else bonusesText
    }
}

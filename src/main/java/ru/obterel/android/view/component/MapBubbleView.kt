/*
 * Dark bubble for a map with a title line and an optional message line. Each public method goes
 * through show, which hides the message row when no message is given. init starts the bubble in
 * the moving state.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import extensions.gone
import extensions.visible
import ru.obterel.android.R

class MapBubbleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * also(::addView) adds the views in declaration order, so the title sits above the message.
     */
    private val title = TextView(context).also(::addView)
    private val message = TextView(context).also(::addView)

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF222222.toInt())
        setPadding(24, 12, 24, 12)
        listOf(title, message).forEach { it.setTextColor(0xFFFFFFFF.toInt()) }
        showMoving()
    }

    fun showMoving() = show(context.getString(R.string.map_moving), null)

    fun showLoading() = show("…", null)

    fun showMessage(text: String) = show(text, null)

    fun showDeliveryInfo(time: String, info: CharSequence) = show(time, info)

    private fun show(titleText: String, messageText: CharSequence?) {
        title.text = titleText
        message.text = messageText
        // gone removes the row from layout, so the bubble shrinks to the title alone.
        if (messageText == null) message.gone() else message.visible()
    }
}

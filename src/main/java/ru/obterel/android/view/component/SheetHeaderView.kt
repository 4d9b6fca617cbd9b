/*
 * Frame holding a close button at the end edge. onCloseIconClick sets that button's click
 * listener, replacing any earlier one.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton

class SheetHeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private val close = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        contentDescription = "Закрыть"
    }

    init {
        addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END))
    }

    fun onCloseIconClick(listener: (View) -> Unit) = close.setOnClickListener(listener)
}

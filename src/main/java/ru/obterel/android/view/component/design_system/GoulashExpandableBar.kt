/*
 * Clickable header bar with a title, count badge and arrow that shows or hides the next sibling in
 * its parent ViewGroup. It holds no reference to that content: controlledView looks up the sibling
 * by index each time, so the bar must sit directly before the content in the same parent.
 * applyState reapplies the state after init, attach, visibility changes, expand and each tap, and
 * a bar that is not VISIBLE also hides its content.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import extensions.dp
import ru.obterel.android.R

class GoulashExpandableBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    var isExpanded = false
        /**
         * From outside the bar can only be opened with expand(); only a tap collapses it.
         */
        private set

    private var barClickListener: (() -> Unit)? = null

    private val titleView = TextView(context).apply {
        id = R.id.barTitle
        setTextColor(TEXT_COLOR)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTypeface(typeface, Typeface.BOLD)
    }

    private val countView = TextView(context).apply {
        id = R.id.barCount
        gravity = Gravity.CENTER
        minWidth = 22.dp
        setPadding(6.dp, 0, 6.dp, 0)
        setTextColor(0xFFFFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        background = GradientDrawable().apply {
            cornerRadius = 11.dp.toFloat()
            setColor(BADGE_COLOR)
        }
        visibility = GONE
    }

    private val arrowView = ImageView(context).apply {
        id = R.id.barArrow
        setImageResource(androidx.appcompat.R.drawable.abc_ic_arrow_drop_right_black_24dp)
        contentDescription = context.getString(R.string.cart_item_expand)
    }

    private val barRow = LinearLayout(context).apply {
        id = R.id.barRow
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = 48.dp
        isClickable = true
        isFocusable = true
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(countView, LayoutParams(LayoutParams.WRAP_CONTENT, 22.dp).apply { marginEnd = 8.dp })
        addView(arrowView, LayoutParams(24.dp, 24.dp))
        setOnClickListener {
            // toggle runs before the listener, so the listener sees the new isExpanded.
            toggle()
            barClickListener?.invoke()
        }
    }

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    init {
        orientation = VERTICAL
        addView(barRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Reads android:text from XML as the initial title; recycle runs in finally even if
        // reading fails.
        val values = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        try {
            values.getText(0)?.let { titleView.text = it }
        } finally {
            values.recycle()
        }
        // Before the bar has a parent, controlledView returns null and only the arrow is set;
        // onAttachedToWindow later applies the state to the sibling.
        applyState()
    }

    fun setOnBarClickListener(listener: () -> Unit) {
        barClickListener = listener
    }

    fun expand() {
        isExpanded = true
        applyState()
    }

    fun setCount(count: Int) {
        countView.text = count.toString()
        // The badge hides for 0 or negative counts.
        countView.visibility = if (count > 0) VISIBLE else GONE
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // The check covers calls made while the superclass is still constructing, before arrowView
        // is assigned.
        @Suppress("SENSELESS_COMPARISON")
        if (arrowView != null) applyState()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyState()
    }

    private fun toggle() {
        isExpanded = !isExpanded
        applyState()
    }

    private fun applyState() {
        arrowView.rotation = if (isExpanded) -90f else 90f
        // The sibling shows only when the bar is expanded and itself VISIBLE. For example, an
        // expanded bar set to GONE also makes its content GONE.
        controlledView()?.visibility = if (isExpanded && visibility == VISIBLE) VISIBLE else GONE
    }

    private fun controlledView(): View? {
        val group = parent as? ViewGroup ?: return null
        val index = group.indexOfChild(this)
        // Returns null when the bar is the last child or is not found, so there is nothing to
        // toggle.
        return if (index >= 0 && index + 1 < group.childCount) group.getChildAt(index + 1) else null
    }

    private companion object {
        const val TEXT_COLOR = 0xFF222222.toInt()
        const val BADGE_COLOR = 0xFFE53935.toInt()
    }
}

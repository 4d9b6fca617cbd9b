/*
 * Builds a rounded, clickable to-cart button entirely in code, with an indeterminate spinner and a
 * bold count label centred side by side. The spinner starts hidden, and setLoading only toggles
 * its visibility, so the count text stays shown while loading. setCount inserts the given string
 * into a string resource.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import extensions.dp
import ru.obterel.android.R

class GoulashToCartButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val loadingView = ProgressBar(context).apply {
        id = R.id.toCartLoading
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(TEXT_COLOR)
        visibility = GONE
    }

    private val countView = TextView(context).apply {
        id = R.id.toCartCount
        maxLines = 1
        gravity = Gravity.CENTER
        setTextColor(TEXT_COLOR)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        // Passing the current typeface keeps its family and only adds bold.
        setTypeface(typeface, Typeface.BOLD)
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        minimumHeight = 48.dp
        setPadding(16.dp, 8.dp, 16.dp, 8.dp)
        background = GradientDrawable().apply {
            cornerRadius = 12.dp.toFloat()
            setColor(BACKGROUND)
        }
        // The spinner is added first; while it is GONE, the LinearLayout skips it together with
        // its end margin, so the count sits centred alone.
        addView(loadingView, LayoutParams(20.dp, 20.dp).apply { marginEnd = 8.dp })
        addView(countView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setLoading(loading: Boolean) {
        loadingView.visibility = if (loading) VISIBLE else GONE
    }

    fun setCount(count: String) {
        countView.text = context.getString(R.string.cart_item_to_cart, count)
    }

    private companion object {
        /**
         * These are ARGB colours with full alpha; toInt is needed because the literals exceed the
         * Int range and are typed as Long.
         */
        const val TEXT_COLOR = 0xFF222222.toInt()
        const val BACKGROUND = 0xFFF2F2F2.toInt()
    }
}

/*
 * Cart control for one product: a price block, a spinner, then either an add button or a
 * minus/count/plus counter. State lives in mode, isLoading, count and maxCount. Every setter
 * updates its part and then calls updateEnabled, which recomputes enabled and alpha from all four
 * values. Clicks never change count here; they call countChangeListener with isPlus, and the shown
 * count changes only through setCount.
 */
package ru.obterel.android.view.component.design_system

import utils.DeclensionUtils
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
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

class GoulashCartButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * NORMAL adds one item, COMBO turns the add button into a click on this view, and DISABLED
     * ignores the add button.
     */
    private enum class Mode { NORMAL, COMBO, DISABLED }

    private var mode = Mode.NORMAL
    private var isLoading = false
    private var count = 0
    private var maxCount = 0
    /**
     * Receives true for the plus and add buttons and false for minus.
     */
    private var countChangeListener: ((isPlus: Boolean) -> Unit)? = null

    private val priceView = createText(R.id.cartPrice, 18f, DARK).apply {
        setTypeface(typeface, Typeface.BOLD)
    }

    private val oldPriceView = createText(R.id.cartOldPrice, 14f, GREY).apply {
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        visibility = GONE
    }

    /**
     * Hidden until setup runs, so no price shows before one is set.
     */
    private val priceBlock = LinearLayout(context).apply {
        orientation = VERTICAL
        visibility = GONE
        addView(priceView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(oldPriceView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    private val loadingView = ProgressBar(context).apply {
        id = R.id.cartButtonLoading
        isIndeterminate = true
        indeterminateTintList = ColorStateList.valueOf(ACCENT)
        visibility = GONE
    }

    private val addButton = createText(R.id.cartAdd, 16f, WHITE).apply {
        gravity = Gravity.CENTER
        setText(R.string.cart_item_add)
        setPadding(16.dp, 0, 16.dp, 0)
        background = rounded(ACCENT)
        isClickable = true
        isFocusable = true
        setOnClickListener { onAddClick() }
    }

    private val minusView = createCounterButton(R.id.cartMinus, R.string.cart_item_minus, R.string.cart_item_minus_description) {
        countChangeListener?.invoke(false)
    }

    private val countView = createText(R.id.cartCount, 16f, DARK).apply {
        gravity = Gravity.CENTER
        minWidth = 40.dp
    }

    private val plusView = createCounterButton(R.id.cartPlus, R.string.cart_item_plus, R.string.cart_item_plus_description) {
        countChangeListener?.invoke(true)
    }

    private val counterGroup = LinearLayout(context).apply {
        id = R.id.cartCounter
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
        addView(minusView, LayoutParams(BUTTON_HEIGHT.dp, BUTTON_HEIGHT.dp))
        addView(countView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(plusView, LayoutParams(BUTTON_HEIGHT.dp, BUTTON_HEIGHT.dp))
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = BUTTON_HEIGHT.dp
        addView(priceBlock, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(loadingView, LayoutParams(24.dp, 24.dp).apply { marginEnd = 8.dp })
        addView(addButton, LayoutParams(LayoutParams.WRAP_CONTENT, BUTTON_HEIGHT.dp))
        addView(counterGroup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setLoading(loading: Boolean) {
        isLoading = loading
        loadingView.visibility = if (loading) VISIBLE else GONE
        updateEnabled()
    }

    /**
     * Resets mode to NORMAL, which clears an earlier combo or disabled label. Which of add button
     * and counter shows is left to setCount. A null oldPrice hides the struck-through line.
     */
    fun setup(price: Double, oldPrice: Double?, maxCount: Int) {
        mode = Mode.NORMAL
        this.maxCount = maxCount
        addButton.setText(R.string.cart_item_add)
        priceView.text = context.getString(R.string.cart_item_price, DeclensionUtils.formatPrice(price))
        if (oldPrice != null) {
            oldPriceView.text = context.getString(R.string.cart_item_price, DeclensionUtils.formatPrice(oldPrice))
            oldPriceView.visibility = VISIBLE
        } else {
            oldPriceView.visibility = GONE
        }
        priceBlock.visibility = VISIBLE
        updateEnabled()
    }

    /**
     * A count above 0 shows the counter with that number; 0 or below shows the add button instead.
     */
    fun setCount(count: Int) {
        this.count = count
        if (count > 0) {
            countView.text = count.toString()
            addButton.visibility = GONE
            counterGroup.visibility = VISIBLE
        } else {
            addButton.visibility = VISIBLE
            counterGroup.visibility = GONE
        }
        updateEnabled()
    }

    fun setOnCountChangeListener(listener: ((isPlus: Boolean) -> Unit)?) {
        countChangeListener = listener
    }

    fun showComboState() {
        // Forces the add button to show and the counter to hide, whatever the count.
        mode = Mode.COMBO
        addButton.setText(R.string.cart_item_combo)
        addButton.visibility = VISIBLE
        counterGroup.visibility = GONE
        updateEnabled()
    }

    fun showDisabledState() {
        mode = Mode.DISABLED
        addButton.setText(R.string.cart_item_unavailable)
        addButton.visibility = VISIBLE
        counterGroup.visibility = GONE
        updateEnabled()
    }

    private fun onAddClick() {
        when (mode) {
            Mode.NORMAL -> countChangeListener?.invoke(true)
            // performClick fires this view's own OnClickListener, so the combo action belongs to
            // whoever set that listener.
            Mode.COMBO -> performClick()
            Mode.DISABLED -> Unit
        }
    }

    private fun updateEnabled() {
        // Loading blocks every button; DISABLED mode also blocks the add button.
        val addEnabled = !isLoading && mode != Mode.DISABLED
        addButton.isEnabled = addEnabled
        // Rebuilt on each call because disabled mode uses its own fill color.
        addButton.background = rounded(if (mode == Mode.DISABLED) DISABLED else ACCENT)
        minusView.isEnabled = !isLoading
        // A maxCount of 0 or less means no limit. For example, maxCount 5 with count 5 disables
        // plus, count 4 enables it, and maxCount 0 leaves it enabled unless loading.
        plusView.isEnabled = !isLoading && (maxCount <= 0 || count < maxCount)
        // Disabled counter buttons are dimmed to 0.4 alpha.
        minusView.alpha = if (minusView.isEnabled) 1f else 0.4f
        plusView.alpha = if (plusView.isEnabled) 1f else 0.4f
    }

    private fun createCounterButton(viewId: Int, textRes: Int, descriptionRes: Int, onClick: () -> Unit) =
        createText(viewId, 20f, WHITE).apply {
            gravity = Gravity.CENTER
            setText(textRes)
            contentDescription = context.getString(descriptionRes)
            background = rounded(ACCENT)
            isClickable = true
            isFocusable = true
            setOnClickListener { onClick() }
        }

    private fun createText(viewId: Int, sizeSp: Float, color: Int) = TextView(context).apply {
        id = viewId
        maxLines = 1
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
    }

    private fun rounded(color: Int) = GradientDrawable().apply {
        cornerRadius = 12.dp.toFloat()
        setColor(color)
    }

    private companion object {
        /**
         * In dp; it is converted to pixels where used via .dp.
         */
        const val BUTTON_HEIGHT = 48
        const val WHITE = 0xFFFFFFFF.toInt()
        const val DARK = 0xFF222222.toInt()
        const val GREY = 0xFF888888.toInt()
        const val ACCENT = 0xFFE53935.toInt()
        const val DISABLED = 0xFFBDBDBD.toInt()
    }
}

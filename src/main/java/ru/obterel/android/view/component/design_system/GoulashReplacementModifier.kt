/*
 * Shows a vertical list of radio buttons, one per replacement item, and rebuilds the whole list on
 * each setItems call. The selection is tracked by index in checkedIndex. A click re-checks the
 * buttons by their tags and notifies the listener only when the index changes. The container's
 * enabled state is copied to each button, both when the buttons are created and on later
 * setEnabled calls.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.view.children
import extensions.dp
import ru.obterel.android.R

class GoulashReplacementModifier @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    data class Item(val title: String, val description: String?, val prices: String)

    private var checkedIndex = -1
    private var changeListener: ((Any?, Int) -> Unit)? = null

    init {
        orientation = VERTICAL
    }

    fun setItems(items: List<Item>, selected: Int) {
        removeAllViews()
        // An out-of-range selection, such as 5 for three items, falls back to -1, so no button
        // starts checked.
        checkedIndex = if (selected in items.indices) selected else -1
        items.forEachIndexed { index, item ->
            val button = RadioButton(context).apply {
                id = View.generateViewId()
                // onItemClick compares this index tag to decide which single button stays checked.
                tag = index
                text = context.getString(R.string.cart_item_replacement, item.title, item.prices)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                minHeight = 44.dp
                if (!item.description.isNullOrBlank()) tooltipText = item.description
                isChecked = index == checkedIndex
                isEnabled = this@GoulashReplacementModifier.isEnabled
                setOnClickListener { onItemClick(index) }
            }
            addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    fun setOnChangeCheckedListener(listener: ((Any?, Int) -> Unit)?) {
        changeListener = listener
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        children.forEach { it.isEnabled = enabled }
    }

    private fun onItemClick(index: Int) {
        children.forEach { child -> (child as? RadioButton)?.isChecked = child.tag == index }
        if (index != checkedIndex) {
            checkedIndex = index
            changeListener?.invoke(this, index)
        }
    }
}

/*
 * Extends the radio group with one call that refreshes each child's drawable state, so state-based
 * drawables are re-evaluated on demand.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioGroup
import androidx.core.view.children

class GoulashRadioGroup(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {

    fun updateButtons() = children.forEach { it.refreshDrawableState() }
}

/*
 * Provides toolbar helpers that attach a click listener to the child with the action id and set
 * the text of the first direct TextView child.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import ru.obterel.android.R

class GoulashToolbar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun setOnActionClickListener(listener: () -> Unit) = requireViewById<View>(R.id.action).setOnClickListener { listener() }

    fun setTitleText(text: String) {
        // first() throws if no direct child is a TextView, and nested text views are not searched.
        children.filterIsInstance<TextView>().first().text = text
    }
}

package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ru.obterel.android.R

class GoulashToolbar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun setOnActionClickListener(listener: () -> Unit) = requireViewById<View>(R.id.action).setOnClickListener { listener() }

    fun setTitleText(text: String) {
        requireViewById<TextView>(R.id.toolbarTitle).text = text
    }
}

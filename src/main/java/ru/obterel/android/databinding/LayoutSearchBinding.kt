package ru.obterel.android.databinding

import android.view.View
import android.widget.TextView
import ru.obterel.android.R

class LayoutSearchBinding private constructor(val root: View) {
    val searchField: TextView = root.requireViewById(R.id.searchField)

    companion object {
        fun bind(view: View) = LayoutSearchBinding(view)
    }
}

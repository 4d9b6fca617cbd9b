package ru.obterel.android.databinding

import android.view.View
import android.widget.TextView
import ru.obterel.android.R

class DialogSelectGenderBinding private constructor(val root: View) {
    val maleTextView: TextView = root.requireViewById(R.id.maleTextView)
    val femaleTextView: TextView = root.requireViewById(R.id.femaleTextView)

    companion object {
        fun bind(view: View) = DialogSelectGenderBinding(view)
    }
}

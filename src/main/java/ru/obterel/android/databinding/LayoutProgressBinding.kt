package ru.obterel.android.databinding

import android.view.View
import android.widget.ImageView
import ru.obterel.android.R

class LayoutProgressBinding private constructor(val root: View) {
    val toolbarBack: ImageView = root.requireViewById(R.id.toolbarBack)

    companion object {
        fun bind(view: View) = LayoutProgressBinding(view)
    }
}

package ru.obterel.android.databinding

import android.view.View

class LayoutErrorBinding private constructor(val root: View) {

    companion object {
        fun bind(view: View) = LayoutErrorBinding(view)
    }
}

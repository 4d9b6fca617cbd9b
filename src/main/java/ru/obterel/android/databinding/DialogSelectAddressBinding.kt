package ru.obterel.android.databinding

import android.view.View
import android.widget.Button
import ru.obterel.android.R

class DialogSelectAddressBinding private constructor(val root: View) {
    val bApplyAddress: Button = root.requireViewById(R.id.bApplyAddress)
    val bCancelAddress: Button = root.requireViewById(R.id.bCancelAddress)

    companion object {
        fun bind(view: View) = DialogSelectAddressBinding(view)
    }
}

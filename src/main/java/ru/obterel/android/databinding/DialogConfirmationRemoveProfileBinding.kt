package ru.obterel.android.databinding

import android.view.View
import android.widget.Button
import ru.obterel.android.R

class DialogConfirmationRemoveProfileBinding private constructor(val root: View) {
    val confirm: Button = root.requireViewById(R.id.confirm)
    val cancel: Button = root.requireViewById(R.id.cancel)

    companion object {
        fun bind(view: View) = DialogConfirmationRemoveProfileBinding(view)
    }
}

package ru.obterel.android.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class DialogPromoEventBinding private constructor(val root: View) {
    val title: TextView = root.requireViewById(R.id.title)
    val promoDescription: TextView = root.requireViewById(R.id.promoDescription)
    val recyclerView: RecyclerView = root.requireViewById(R.id.recyclerView)
    val btnPrimary: Button = root.requireViewById(R.id.btnPrimary)
    val btnSecondary: Button = root.requireViewById(R.id.btnSecondary)

    companion object {
        fun bind(view: View) = DialogPromoEventBinding(view)
    }
}

package ru.obterel.android.databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class FragmentDepartmentsListBinding private constructor(val root: View) {
    val recyclerView: RecyclerView = root.requireViewById(R.id.recyclerView)

    companion object {
        fun bind(view: View) = FragmentDepartmentsListBinding(view)
    }
}

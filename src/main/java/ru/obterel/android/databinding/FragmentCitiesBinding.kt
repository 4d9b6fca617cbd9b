package ru.obterel.android.databinding

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class FragmentCitiesBinding private constructor(val root: View) {
    val selectCityTitle: TextView = root.requireViewById(R.id.selectCityTitle)
    val searchInput: EditText = root.requireViewById(R.id.searchInput)
    val clearIcon: ImageView = root.requireViewById(R.id.clearIcon)
    val contentsContainer: FrameLayout = root.requireViewById(R.id.contentsContainer)
    val recyclerView: RecyclerView = root.requireViewById(R.id.recyclerView)
    val cityNotFound: TextView = root.requireViewById(R.id.cityNotFound)
    val progress: LayoutProgressBinding = LayoutProgressBinding.bind(root.requireViewById(R.id.progress))
    val error: LayoutErrorBinding = LayoutErrorBinding.bind(root.requireViewById(R.id.error))

    companion object {
        fun bind(view: View) = FragmentCitiesBinding(view)
    }
}

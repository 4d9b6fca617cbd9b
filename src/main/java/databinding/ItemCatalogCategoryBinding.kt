package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

/** Views of item_catalog_category.xml: a catalog category's header with its row of products. */
class ItemCatalogCategoryBinding private constructor(val root: View) {
    val categoryTitle: TextView = root.requireViewById(R.id.categoryTitle)
    val rvProducts: RecyclerView = root.requireViewById(R.id.rvProducts)

    companion object {
        fun bind(view: View) = ItemCatalogCategoryBinding(view)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_catalog_category, parent, attachToParent))
    }
}

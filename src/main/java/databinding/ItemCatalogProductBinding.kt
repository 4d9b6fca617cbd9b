package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.obterel.android.R

/** Views of item_catalog_product.xml: a product's cell in the catalog. */
class ItemCatalogProductBinding private constructor(val root: View) {
    val productName: TextView = root.requireViewById(R.id.productName)
    val productTags: ru.obterel.android.view.component.catalog.CatalogTagsHorizontalView = root.requireViewById(R.id.productTags)
    val productPrice: TextView = root.requireViewById(R.id.productPrice)
    val productWeight: TextView = root.requireViewById(R.id.productWeight)
    val productCount: TextView = root.requireViewById(R.id.productCount)

    companion object {
        fun bind(view: View) = ItemCatalogProductBinding(view)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_catalog_product, parent, attachToParent))
    }
}

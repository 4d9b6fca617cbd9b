package models

import items.CatalogItem
import items.ProductItem

/** A category's header in the catalog, with its products (shown in a row when the catalog is not a grid). */
data class CategoryHeaderItem(val categoryId: Int, val name: String, val products: List<ProductItem>) : CatalogItem

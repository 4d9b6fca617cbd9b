/*
 * Catalog list entry that groups a category's products under its name.
 */
package models

import items.CatalogItem
import items.ProductItem

data class CategoryHeaderItem(val categoryId: Int, val name: String, val products: List<ProductItem>) : CatalogItem

/*
 * Catalog row models: ProductItem can sit in a CatalogItem list, while CategoryItem is a separate
 * category entry.
 */
package items

interface CatalogItem

data class ProductItem(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val price: Float,
    val weight: String?,
    val photo: String?,
    val count: Int,
    val tagIcons: List<String> = emptyList(),
    val hasDiscount: Boolean = false
) : CatalogItem

data class CategoryItem(val id: Int, val name: String)

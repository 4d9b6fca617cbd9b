package items

/** A row of the catalog: a category's header or one of its products. */
interface CatalogItem

/** A product as the catalog shows it; [count] is how many of it the cart holds. */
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

/** A category of the strip over the catalog. */
data class CategoryItem(val id: Int, val name: String)

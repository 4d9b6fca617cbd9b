/*
 * Data models for catalog products: a CatalogItem with prices, counts, rating, nutrition and
 * composition, its modifiers, grouped and replacement modifier groups and optional set contents,
 * plus small records used when configuring a product for the cart. Set, Tag, ComboModifier and
 * CartModifierItem are Serializable so they can travel in bundles and parcels; CatalogItem and
 * Modifier are not.
 */
package catalog

import java.io.Serializable
import modifiers.ModifierGroup
import modifiers.ReplacementGroup

/**
 * As a data class, equality and copy cover every field, including the lists and selectedModifier,
 * which defaults to null.
 */
data class CatalogItem(
    val id: Int,
    val title: String,
    val description: String,
    val weight: String,
    val photos: List<String>,
    val price: Double,
    val oldPrice: Double?,
    val maxCount: Int,
    val count: Int,
    val discount: Int?,
    val tags: List<Tag>,
    val rating: Float,
    val reviewsCount: Int,
    val ratingScores: List<Int>,
    val energy: Float?,
    val proteins: Float?,
    val fats: Float?,
    val carbohydrates: Float?,
    val composition: String,
    val shelfLife: String?,
    val storageConditions: String?,
    val allergens: String?,
    val manufacturer: String?,
    val modifiers: List<Modifier>,
    val modifierGroups: List<ModifierGroup>,
    val replacementModifierGroup: ReplacementGroup?,
    val setProducts: List<Set>?,
    val selectedModifier: Modifier? = null
) {
    data class Modifier(
        val id: Int,
        val name: String,
        val amount: Int,
        val price: Double,
        val description: String,
        val weight: String,
        val photos: List<String>,
        val energy: Float?,
        val proteins: Float?,
        val fats: Float?,
        val carbohydrates: Float?,
        val composition: String,
        val shelfLife: String?,
        val storageConditions: String?,
        val allergens: String?,
        val manufacturer: String?
    )

    data class Set(val id: Int, val title: String, val price: Double, val weight: String?) : Serializable

    data class Tag(val name: String) : Serializable
}

data class ExcludeIngredient(val id: Int, val title: String, val isExcluded: Boolean)

data class ComboModifier(val index: Int, val groupIndex: Int, val name: String, val price: Double) : Serializable

/**
 * The element type CartItemArgs serializes for its modifiers.
 */
data class CartModifierItem(val name: String, val id: Int, val amount: Int) : Serializable

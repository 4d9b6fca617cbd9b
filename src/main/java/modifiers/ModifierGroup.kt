/*
 * Product modifier groups with count limits and per-option prices, plus replacement groups whose
 * options carry a selection flag.
 */
package modifiers

data class ModifierGroup(val groupIndex: Int, val title: String, val minCount: Int, val maxCount: Int, val modifiers: List<GroupModifier>) {

    data class GroupModifier(val id: Int, val name: String, val price: Double, val count: Int, val maxCount: Int)
}

data class ReplacementGroup(val groupIndex: Int, val modifiers: List<Replacement>) {

    data class Replacement(val id: Int, val name: String, val subtitle: String?, val price: Double, val isSelected: Boolean)
}

package ru.obterel.android.feature.catalog.screens.item

import catalog.CatalogItem
import catalog.ComboModifier
import catalog.ExcludeIngredient
import entities.Cart
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * The interface-level AddToEndSingle applies to every command not marked otherwise; OneExecution
 * ones, like scrolling or a modifier error, are not replayed on reattach.
 */
@AddToEndSingle
interface CartItemView : MvpView {
    fun bindItem(catalogItemModel: CatalogItem)
    fun setLoadingState(value: Boolean)
    fun showCart(cart: Cart)
    fun showExcludeIngredients(ingredients: List<ExcludeIngredient>)
    fun showModifiers(itemModel: CatalogItem)
    fun bindModifier(modifier: CatalogItem.Modifier)
    @OneExecution
    fun scrollToModifier()
    @OneExecution
    fun showComboModifiers(models: List<ComboModifier>, groupTitle: String)
    @OneExecution
    fun showSetProduct(model: CatalogItem.Set)
    fun setContentVisible(value: Boolean)
    fun bindCartButton(model: CatalogItem)
    @OneExecution
    fun updateModifier(id: Int, isError: Boolean)
}

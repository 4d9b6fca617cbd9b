package ru.obterel.android.databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashCartButton
import ru.obterel.android.view.component.design_system.GoulashExpandableBar
import ru.obterel.android.view.component.design_system.GoulashNutrientsAndConsistView
import ru.obterel.android.view.component.design_system.GoulashReplacementModifier
import ru.obterel.android.view.component.design_system.GoulashToCartButton

/** Views of the product card, layout dialog_cart_item.xml (CartItemDialog). */
class DialogCartItemBinding private constructor(val root: View) {
    val scrollView: NestedScrollView = root.requireViewById(R.id.scrollView)
    val photosRecycler: RecyclerView = root.requireViewById(R.id.photosRecycler)
    val discountLabel: TextView = root.requireViewById(R.id.discountLabel)
    val catalogTitle: TextView = root.requireViewById(R.id.catalogTitle)
    val itemInfo: CartItemInfoBinding = CartItemInfoBinding.bind(root.requireViewById(R.id.itemInfo))
    val itemWeight: TextView = root.requireViewById(R.id.itemWeight)
    val catalogContent: TextView = root.requireViewById(R.id.catalogContent)
    val replacementModifier: GoulashReplacementModifier = root.requireViewById(R.id.replacementModifier)
    val complimentModifiersRecycler: RecyclerView = root.requireViewById(R.id.complimentModifiersRecycler)
    val excludeIngredients: GoulashExpandableBar = root.requireViewById(R.id.excludeIngredients)
    val excludeIngredientsContainer: ViewGroup = root.requireViewById(R.id.excludeIngredientsContainer)
    val nutrientsConsistLayout: GoulashExpandableBar = root.requireViewById(R.id.nutrientsConsistLayout)
    val nutrientsConsistView: GoulashNutrientsAndConsistView = root.requireViewById(R.id.nutrientsConsistView)
    val similarLayout: View = root.requireViewById(R.id.similarLayout)
    val similarRecycler: RecyclerView = root.requireViewById(R.id.similarRecycler)
    val toCartLayout: View = root.requireViewById(R.id.toCartLayout)
    val cartButton: GoulashCartButton = root.requireViewById(R.id.cartButton)
    val cntrBtnToCart: View = root.requireViewById(R.id.cntrBtnToCart)
    val btnToCart: GoulashToCartButton = root.requireViewById(R.id.btnToCart)
    val loadingLayout: CartItemLoadingBinding = CartItemLoadingBinding.bind(root.requireViewById(R.id.loadingLayout))
    val errorLayout: CartItemErrorBinding = CartItemErrorBinding.bind(root.requireViewById(R.id.errorLayout))

    companion object {
        fun bind(view: View) = DialogCartItemBinding(view)
    }
}

/** The product card's "new" label, rating and tags row, layout layout_cart_item_info.xml (itemInfo). */
class CartItemInfoBinding private constructor(val root: ViewGroup) {
    val newProduct: View = root.requireViewById(R.id.newProduct)
    val ratingLayout: View = root.requireViewById(R.id.ratingLayout)
    val ratingValue: TextView = root.requireViewById(R.id.ratingValue)
    val ratingCount: TextView = root.requireViewById(R.id.ratingCount)
    val tagsLayout: ViewGroup = root.requireViewById(R.id.tagsLayout)

    companion object {
        fun bind(view: View) = CartItemInfoBinding(view as ViewGroup)
    }
}

/** The product card's loading cover, layout layout_cart_item_loading.xml (loadingLayout). */
class CartItemLoadingBinding private constructor(val root: View) {

    companion object {
        fun bind(view: View) = CartItemLoadingBinding(view)
    }
}

/** The product card's error cover with its retry button, layout layout_cart_item_error.xml (errorLayout). */
class CartItemErrorBinding private constructor(val root: View) {
    val retryButton: View = root.requireViewById(R.id.retryButton)

    companion object {
        fun bind(view: View) = CartItemErrorBinding(view)
    }
}

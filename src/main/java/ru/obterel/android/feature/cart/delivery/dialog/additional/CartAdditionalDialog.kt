/*
 * Bottom sheet for changing the counts of additional cart products. It loads the cart and draws
 * one row per additional product, each with minus and plus buttons. Each button posts the new
 * count. The returned cart then redraws the rows and is also pushed to the shared cart update
 * stream. Done returns the FORCED argument as the fragment result and dismisses the sheet.
 */
package ru.obterel.android.feature.cart.delivery.dialog.additional

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import ru.obterel.android.network.ShopApi
import schedulers.io

class CartAdditionalDialog : BaseBottomSheet() {

    private val disposables = CompositeDisposable()
    private val component get() = (requireActivity().application as ObterelApplication).component
    private val authorization get() = "Bearer ${component.credentialStore().token}"

    override fun getLayoutRes(): Int? = R.layout.dialog_cart_additional

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load(component.shopApi().cart(authorization))
        view.requireViewById<View>(R.id.done).setOnClickListener {
            // The result carries the FORCED flag from the arguments, not whether any count
            // changed.
            setFragmentResult("isSuccessAdditionalKey", bundleOf("isSuccessAdditionalArg" to requireArguments().getBoolean(FORCED)))
            dismiss()
        }
    }

    /**
     * changed is true only for updates, so the first load does not re-broadcast the cart to other
     * screens.
     */
    private fun load(cart: Single<ShopApi.CartResponse>, changed: Boolean = false) {
        disposables.add(cart.io().subscribe({ response ->
            if (changed) component.appCache().cartUpdates.onNext(response)
            // Stops if the view is already gone by the time the response arrives.
            val rows = view?.findViewById<LinearLayout>(R.id.items) ?: return@subscribe
            rows.removeAllViews()
            response.additional.orEmpty().forEach { product ->
                val row = LayoutInflater.from(context).inflate(R.layout.item_additional, rows, false)
                row.requireViewById<TextView>(R.id.name).text = getString(R.string.cart_additional_line, product.name, product.count)
                // Minus does nothing at zero, so this button never sends a negative count.
                row.requireViewById<View>(R.id.minus).setOnClickListener { if (product.count > 0) setCount(product.id, product.count - 1) }
                row.requireViewById<View>(R.id.plus).setOnClickListener { setCount(product.id, product.count + 1) }
                rows.addView(row)
            }
        }, {}))
    }

    /**
     * The update response is passed back through load, which redraws the rows from the server's
     * new counts.
     */
    private fun setCount(id: Int, count: Int) = load(component.shopApi().updateAdditional(authorization, JsonObject().apply {
        addProperty("id", id)
        addProperty("count", count)
    }), changed = true)

    override fun onDestroyView() {
        // clear, unlike dispose, keeps the container usable if the view is created again.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val FORCED = "ru.goulash.losossir.CartAdditionalDialog.FORCED"

        fun newInstance(isForced: Boolean) = CartAdditionalDialog().apply { arguments = bundleOf(FORCED to isForced) }
    }
}

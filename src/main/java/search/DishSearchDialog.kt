/*
 * Shows a bottom sheet that searches dishes as the user types and opens the chosen dish in a cart
 * item dialog. Each text change disposes the previous request and, for a non-blank query, starts a
 * new API search for the cached city, which runs on IO and delivers its result on the main thread.
 * As a result, only the latest query's result reaches the list. Results feed a simple adapter, and
 * the nothing-found label shows only when a non-blank query returns no dishes. Dependencies are
 * injected in onCreate before the superclass call, and any pending search is disposed when the
 * view is destroyed.
 */
package search

import utils.DeclensionUtils
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import args.CartItemArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import di.AppComponent
import di.parentComponent
import extensions.gone
import extensions.visible
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import ru.obterel.android.feature.catalog.screens.item.CartItemDialog
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import schedulers.io

class DishSearchDialog : BottomSheetDialogFragment() {

    @Inject
    lateinit var shopApi: ShopApi

    @Inject
    lateinit var appCache: AppCache

    private var search: Disposable? = null

    private val adapter = DishAdapter(::onDishClick)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The !! throws if the lookup returns null; injection has to finish before onQueryChanged
        // reads shopApi and appCache.
        parentComponent(AppComponent::class.java)!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_dish_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<RecyclerView>(R.id.dishes).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        view.requireViewById<EditText>(R.id.searchInput).apply {
            requestFocus()
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) = onQueryChanged(s?.toString().orEmpty())
            })
        }
    }

    override fun onDestroyView() {
        search?.dispose()
        super.onDestroyView()
    }

    private fun onQueryChanged(query: String) {
        // Disposing first means a slower earlier response cannot overwrite the results for a newer
        // query.
        search?.dispose()
        // Blank input clears the list without sending a request and keeps the nothing-found label
        // hidden.
        if (query.isBlank()) {
            showDishes(query, emptyList())
            return
        }
        search = shopApi.searchDishes(appCache.cityId, query.trim())
            .io()
            .subscribe({ showDishes(query, it) }, { showDishes("", emptyList()) })
    }

    private fun showDishes(query: String, dishes: List<ShopApi.DishItem>) {
        // Returns without changing anything when the fragment currently has no view.
        val nothingFound = view?.findViewById<TextView>(R.id.nothingFound) ?: return
        adapter.submit(dishes)
        if (dishes.isEmpty() && query.isNotBlank()) nothingFound.visible() else nothingFound.gone()
    }

    private fun onDishClick(dish: ShopApi.DishItem) {
        CartItemDialog().apply {
            // The arguments carry the dish id and this class's name; dismissing right after show
            // leaves only the cart item dialog on screen.
            arguments = CartItemDialog.createArguments(CartItemArgs(dish.id, null, true, null), DishSearchDialog::class.java.canonicalName ?: "")
        }.show(parentFragmentManager, "CartItemDialog")
        dismiss()
    }

    private class DishAdapter(private val onClick: (ShopApi.DishItem) -> Unit) : RecyclerView.Adapter<DishAdapter.Holder>() {

        private var dishes: List<ShopApi.DishItem> = emptyList()

        fun submit(items: List<ShopApi.DishItem>) {
            dishes = items
            // Replaces the whole list and redraws every row, with no diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount() = dishes.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_dish, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val dish = dishes[position]
            holder.name.text = dish.name
            holder.price.text = holder.itemView.context.getString(R.string.home_dish_price, DeclensionUtils.formatPrice(dish.price))
            // The listener captures the dish bound at this moment, so a recycled row reports its
            // current item.
            holder.itemView.setOnClickListener { onClick(dish) }
        }

        class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.requireViewById(R.id.dishName)
            val price: TextView = view.requireViewById(R.id.dishPrice)
        }
    }

    companion object {
        fun newInstance() = DishSearchDialog()
    }
}

/*
 * Builds a cart list from pluggable delegates, where each delegate says which item objects it
 * handles, creates their view and binds them. CartAdapter uses the index of the first matching
 * delegate as the view type, so delegate order breaks ties and the same index picks the delegate
 * again in create and bind. The product, space and divider delegates cover cart lines and two
 * marker objects.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import catalog.CartModifierItem
import entities.CartItem
import extensions.dp
import ru.obterel.android.R
import utils.DeclensionUtils

abstract class CartDelegate {
    abstract fun isFor(item: Any): Boolean
    abstract fun create(parent: ViewGroup): View
    /**
     * Does nothing by default, for views with no per-item content such as the space and divider.
     */
    open fun bind(view: View, item: Any) = Unit
}

class CartAdapter(private vararg val delegates: CartDelegate) : RecyclerView.Adapter<CartAdapter.Holder>() {

    var items: List<Any> = emptyList()
        private set

    fun setItems(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    /**
     * Every item must be accepted by some delegate: indexOfFirst returns -1 otherwise, and
     * delegates[-1] throws in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = delegates.indexOfFirst { it.isFor(items[position]) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(delegates[viewType].create(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) = delegates[holder.itemViewType].bind(holder.itemView, items[position])

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}

class CartProductDelegate(private val onClick: (Int, List<CartModifierItem>?, Boolean) -> Unit) : CartDelegate() {

    override fun isFor(item: Any) = item is CartItem

    override fun create(parent: ViewGroup): View = LayoutInflater.from(parent.context).inflate(R.layout.item_cart_product, parent, false)

    override fun bind(view: View, item: Any) {
        val line = item as CartItem
        view.requireViewById<TextView>(R.id.name).text = line.name
        view.requireViewById<TextView>(R.id.price).text =
            view.context.getString(R.string.cart_line_price, line.count, DeclensionUtils.formatPrice(line.price * line.count))
        // A tap reports the product id with null modifiers and true.
        view.setOnClickListener { onClick(line.productId, null, true) }
    }
}

class CartSpaceDelegate : CartDelegate() {
    object Space

    /**
     * Identity check, so only the Space singleton placed in the item list matches.
     */
    override fun isFor(item: Any) = item === Space

    override fun create(parent: ViewGroup) = View(parent.context).apply { minimumHeight = 16.dp }
}

class CartDividerDelegate : CartDelegate() {
    object Divider

    override fun isFor(item: Any) = item === Divider

    override fun create(parent: ViewGroup) = View(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
        setBackgroundColor(0x1F000000)
    }
}

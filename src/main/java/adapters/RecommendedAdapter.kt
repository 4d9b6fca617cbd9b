/*
 * Lists recommended products with name, price and a toggle button that adds or removes the
 * product, tracking toggled product ids in added. The button shows + or − from that set and calls
 * onAdd or onRemove, and tapping the row sends the product id to onClick. removeItem rebuilds the
 * list without that product and redraws every row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import entities.CartItem
import ru.obterel.android.R
import utils.DeclensionUtils

class RecommendedAdapter(
    private val onAdd: (CartItem) -> Unit,
    private val onRemove: (CartItem) -> Unit,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<RecommendedAdapter.Holder>() {

    private var items = emptyList<CartItem>()
    /**
     * Product ids the user toggled on; it survives setItems, so a product keeps its state if it
     * appears again.
     */
    private val added = mutableSetOf<Int>()

    fun setItems(items: List<CartItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun removeItem(id: Int) = setItems(items.filter { it.productId != id })

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_recommended, parent, false) as ViewGroup)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val product = items[position]
        // Captured at bind time; the click uses it to choose add or remove, then notifyItemChanged
        // rebinds the row so the next click sees the new state.
        val isAdded = product.productId in added
        holder.text(R.id.name).text = product.name
        // Formats the price and appends a rouble sign.
        holder.text(R.id.price).text = DeclensionUtils.formatPrice(product.price) + " ₽"
        holder.text(R.id.add).text = if (isAdded) "−" else "+"
        holder.text(R.id.add).setOnClickListener {
            if (isAdded) added.remove(product.productId).also { onRemove(product) } else added.add(product.productId).also { onAdd(product) }
            notifyItemChanged(holder.bindingAdapterPosition)
        }
        holder.itemView.setOnClickListener { onClick(product.productId) }
    }

    class Holder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        fun text(id: Int): TextView = itemView.requireViewById(id)
    }
}

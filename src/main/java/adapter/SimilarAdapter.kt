/*
 * Shows similar catalog sets as item_card_similar rows with title, formatted price and optional
 * weight, and passes a tapped set to onClick. setItems stores a copy of the list and redraws every
 * row.
 */
package adapter

import utils.DeclensionUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import catalog.CatalogItem
import ru.obterel.android.R

class SimilarAdapter(private val onClick: (CatalogItem.Set) -> Unit) : RecyclerView.Adapter<SimilarAdapter.Holder>() {

    private var items = emptyList<CatalogItem.Set>()


    fun setItems(items: List<CatalogItem.Set>) {
        this.items = items.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card_similar, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // The price is formatted by DeclensionUtils and inserted into the card_parts_price string.
        holder.price.text = holder.itemView.context.getString(R.string.card_parts_price, DeclensionUtils.formatPrice(item.price))
        // Weight hides for null or blank values. Both branches set visibility because a recycled
        // holder may still carry the other state.
        if (item.weight.isNullOrBlank()) {
            holder.weight.visibility = View.GONE
        } else {
            holder.weight.text = item.weight
            holder.weight.visibility = View.VISIBLE
        }
        // The title doubles as the row's accessibility description.
        holder.itemView.contentDescription = item.title
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.requireViewById(R.id.similarTitle)
        val weight: TextView = view.requireViewById(R.id.similarWeight)
        val price: TextView = view.requireViewById(R.id.similarPrice)
    }
}

/*
 * Shows addresses in a RecyclerView as item_address rows with title and subtitle, and hands a
 * tapped row's address to the constructor's onClick. setItems keeps the caller's list itself and
 * redraws every row.
 */
package adapter

import addresses.Address
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class AddressAdapter(private val onClick: (Address) -> Unit) : RecyclerView.Adapter<AddressAdapter.Holder>() {

    private var items = emptyList<Address>()

    fun setItems(items: List<Address>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val address = items[position]
        holder.title.text = address.title
        holder.subtitle.text = address.subtitle
        // The listener captures the address at bind time, so a row shows a new address only after
        // being rebound, which notifyDataSetChanged triggers.
        holder.itemView.setOnClickListener { onClick(address) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * requireViewById throws if the layout lacks the id, instead of returning null.
         */
        val title: TextView = view.requireViewById(R.id.title)
        val subtitle: TextView = view.requireViewById(R.id.subtitle)
    }
}

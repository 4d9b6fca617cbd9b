package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import entities.StopListItem

/** The dishes that can't be made, a row each. */
class StopListAdapter(private var items: List<StopListItem>) : RecyclerView.Adapter<StopListAdapter.Holder>() {

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    fun setItems(items: List<StopListItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.view.text = items[position].name
    }
}

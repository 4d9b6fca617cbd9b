/*
 * Shows menu ListItems as plain platform single-line text rows and reports taps to
 * MainTabsItemListener.
 */
package menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.MainTabsItemListener

class MenuAdapter(private val listener: MainTabsItemListener) : RecyclerView.Adapter<MenuAdapter.Holder>() {

    private var items = emptyList<ListItem>()

    fun setItems(items: List<ListItem>) {
        // Replacing the list rebinds every row through notifyDataSetChanged, without diffing or
        // animation.
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).setText(item.title)
        holder.itemView.setOnClickListener { listener.onItemClick(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}

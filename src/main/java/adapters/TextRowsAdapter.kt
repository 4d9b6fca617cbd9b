/*
 * A RecyclerView adapter that shows each element as one row of the platform's simple_list_item_1
 * layout, with its text from the supplied function and taps passed to onClick. The list is only
 * ever replaced whole through setItems, and item reads back the element at a position.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

open class TextRowsAdapter<T>(
    private var items: List<T>,
    private val text: (T) -> String,
    private val onClick: (T) -> Unit = {}
) : RecyclerView.Adapter<TextRowsAdapter.Holder>() {

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    fun setItems(items: List<T>) {
        this.items = items
        /**
         * Every row is rebound, because no diff is computed against the old list.
         */
        notifyDataSetChanged()
    }

    fun item(position: Int) = items[position]

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.text = text(item)
        holder.view.setOnClickListener { onClick(item) }
    }
}

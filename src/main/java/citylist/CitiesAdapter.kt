/*
 * Lists cities through DiffUtil, showing the selected city's name in bold and reporting taps by
 * city id. The selection lives in the adapter rather than in the list, so changing it redraws
 * every row.
 */
package citylist

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import model.City
import ru.obterel.android.R

class CitiesAdapter(private val onClick: (Int) -> Unit) : ListAdapter<City, CitiesAdapter.Holder>(Diff) {

    /**
     * Starts at -1, so no row is bold unless a city has that id.
     */
    private var selectedId = -1

    fun setSelectedId(id: Int) {
        selectedId = id
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_city, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val city = getItem(position)
        holder.name.text = city.name
        holder.name.typeface = if (city.id == selectedId) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        holder.name.setOnClickListener { onClick(city.id) }
    }

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    private object Diff : DiffUtil.ItemCallback<City>() {
        /**
         * Rows match by id and are redrawn when City's equals reports any difference.
         */
        override fun areItemsTheSame(old: City, new: City) = old.id == new.id
        override fun areContentsTheSame(old: City, new: City) = old == new
    }
}

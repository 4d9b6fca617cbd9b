/*
 * Lists promos using ListAdapter, which diffs each submitted list against the previous one with
 * Diff. Rows match by promo id and are rebound only when the promos are unequal. Each row shows
 * title and disclaimer text and a remove control only for applied promos, and taps go to
 * clickListener or removeListener.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import promo.Promo
import ru.obterel.android.R

class PromoEventsAdapter(
    private val clickListener: (Promo) -> Unit,
    private val removeListener: (Promo) -> Unit
) : ListAdapter<Promo, PromoEventsAdapter.Holder>(Diff) {

    class Holder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_promo_event, parent, false)) {
        val title: TextView = itemView.requireViewById(R.id.promoTitle)
        val remove = itemView.requireViewById<android.view.View>(R.id.promoRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(parent)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val promo = getItem(position)
        // Null parts are dropped before joining, so a promo with only a title shows one line with
        // no trailing newline.
        holder.title.text = listOfNotNull(promo.title, promo.disclamerText).joinToString("\n")
        // Visibility is set on every bind so a recycled row does not keep the previous promo's
        // remove control.
        holder.remove.isVisible = promo.isApplied
        holder.remove.setOnClickListener { removeListener(promo) }
        holder.itemView.setOnClickListener { clickListener(promo) }
    }

    private object Diff : DiffUtil.ItemCallback<Promo>() {
        override fun areItemsTheSame(old: Promo, new: Promo) = old.id == new.id
        override fun areContentsTheSame(old: Promo, new: Promo) = old == new
    }
}

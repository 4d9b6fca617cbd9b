/*
 * Lists login types as single TextView rows through a diffing ListAdapter, bolds the selected type
 * and reports taps to the AdapterListener.
 */
package login

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import ru.obterel.android.feature.login.AdapterListener

class LoginAdapter(private val listener: AdapterListener) : ListAdapter<LoginType, LoginAdapter.Holder>(Diff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_login_type, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val type = getItem(position)
        holder.title.text = type.title
        holder.title.typeface = if (type.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Each bind sets a new listener that captures this row's item, so a recycled view never
        // reports a previous type.
        holder.title.setOnClickListener { listener.onTypeClick(type) }
    }

    class Holder(val title: TextView) : RecyclerView.ViewHolder(title)

    private object Diff : DiffUtil.ItemCallback<LoginType>() {
        /**
         * Rows are matched by auth type, so toggling isSelected counts as a content change and
         * rebinds the same row instead of replacing it.
         */
        override fun areItemsTheSame(old: LoginType, new: LoginType) = old.type == new.type
        override fun areContentsTheSame(old: LoginType, new: LoginType) = old == new
    }
}

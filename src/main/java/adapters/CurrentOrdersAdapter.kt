/*
 * Lists current orders with number and status and reports a tapped order's id. It keeps the
 * RecyclerView it is attached to so each bind can read the layout manager's orientation and size
 * the row. Horizontal rows wrap their content with a minimum width, and other rows take full
 * width. If no layout manager is set before attaching, it installs a vertical one.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemCurrentOrderBinding
import entities.CurrentOrder
import extensions.dp
import ru.obterel.android.R

class CurrentOrdersAdapter(
    private val onClick: (orderId: Int) -> Unit,
) : ListAdapter<CurrentOrder, CurrentOrdersAdapter.OrderViewHolder>(OrderDiff) {

    /**
     * Set on attach and cleared on detach; while null, rows are bound as vertical because the
     * orientation check fails.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Identity check keeps the reference if a different RecyclerView was attached since.
        if (this.recyclerView === recyclerView) {
            this.recyclerView = null
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val binding = ItemCurrentOrderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val holder = OrderViewHolder(binding)
        // Position is read at tap time, and taps during pending updates or removal are ignored.
        binding.root.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onClick(getItem(position).orderId)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val manager = recyclerView?.layoutManager as? LinearLayoutManager
        // Applied on every bind rather than at creation, so a recycled row follows the current
        // orientation.
        holder.fitOrientation(manager?.orientation == RecyclerView.HORIZONTAL)
        holder.bind(getItem(position))
    }

    class OrderViewHolder(val binding: ItemCurrentOrderBinding) : RecyclerView.ViewHolder(binding.root) {

        fun fitOrientation(isHorizontal: Boolean) {
            val width = if (isHorizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
            val params = binding.root.layoutParams
            // Params are reassigned only when the width differs, since assigning them requests a
            // new layout; a view without params is left alone.
            if (params != null && params.width != width) {
                params.width = width
                binding.root.layoutParams = params
            }
            // Horizontal rows get at least 200 dp; others reset to 0 so a recycled row drops that
            // minimum.
            binding.root.minimumWidth = if (isHorizontal) HORIZONTAL_MIN_WIDTH_DP.dp else 0
        }

        fun bind(order: CurrentOrder) {
            binding.orderNumber.text = binding.root.context.getString(R.string.current_order_number, order.number)
            binding.orderStatus.text = order.statusName
        }
    }

    private object OrderDiff : DiffUtil.ItemCallback<CurrentOrder>() {
        override fun areItemsTheSame(oldItem: CurrentOrder, newItem: CurrentOrder): Boolean =
            oldItem.orderId == newItem.orderId

        override fun areContentsTheSame(oldItem: CurrentOrder, newItem: CurrentOrder): Boolean = oldItem == newItem
    }

    private companion object {
        const val HORIZONTAL_MIN_WIDTH_DP = 200
    }
}

/*
 * Shows categories as a horizontal row of chips and tracks one selected position, drawn bold with
 * its own text and background colours. A tap or setSelectedPosition moves the selection and
 * rebinds only the old and new chips. It remembers the previous position so getDirection can tell
 * whether the selection moved forward or back. A tapped chip reports its category id to
 * onCategoryClick after the selection changes.
 */
package adapters

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import extensions.dp
import items.CategoryItem
import ru.obterel.android.R

class CategoryAdapter(
    private val onCategoryClick: (Int) -> Unit,
) : ListAdapter<CategoryItem, CategoryAdapter.ChipViewHolder>(CategoryDiff) {

    enum class Direction { NEXT, PREVIOUS }

    /**
     * Both start at 0, so before any selection the first chip is drawn selected and getDirection
     * reports PREVIOUS.
     */
    private var selectedPosition = 0
    private var previousPosition = 0

    /**
     * Moving from 2 to 5 rebinds chips 2 and 5 and makes getDirection return NEXT. Selecting the
     * current position again notifies it once and sets previousPosition equal to it, giving
     * PREVIOUS.
     */
    fun setSelectedPosition(position: Int) {
        previousPosition = selectedPosition
        selectedPosition = position
        notifyPosition(previousPosition)
        if (position != previousPosition) {
            notifyPosition(position)
        }
    }

    fun getSelectedPosition(): Int = selectedPosition

    /**
     * Null when the selected position is past the end of the current list, for example after a
     * shorter list is submitted.
     */
    fun getSelectedCategoryId(): Int? = currentList.getOrNull(selectedPosition)?.id

    fun getDirection(): Direction = if (selectedPosition > previousPosition) Direction.NEXT else Direction.PREVIOUS

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Installs a horizontal layout manager only when none was set, so one supplied on the
        // RecyclerView is kept.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChipViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category_chip, parent, false) as TextView
        val holder = ChipViewHolder(view)
        // Set once per holder and reads bindingAdapterPosition at tap time, so it stays right
        // after the holder is reused for another position; NO_POSITION during pending updates is
        // ignored.
        view.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                setSelectedPosition(position)
                onCategoryClick(getItem(position).id)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ChipViewHolder, position: Int) {
        holder.bind(getItem(position), position == selectedPosition)
    }

    private fun notifyPosition(position: Int) {
        // Skips positions outside the current list, such as a stale previous position after the
        // list shrank.
        if (position in 0 until itemCount) {
            notifyItemChanged(position)
        }
    }

    class ChipViewHolder(val categoryName: TextView) : RecyclerView.ViewHolder(categoryName) {

        fun bind(item: CategoryItem, isSelected: Boolean) {
            categoryName.text = item.name
            categoryName.isSelected = isSelected
            categoryName.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            categoryName.setTextColor(if (isSelected) SELECTED_TEXT_COLOR else TEXT_COLOR)
            // A new rounded drawable is made on every bind, so chips never share one background.
            categoryName.background = GradientDrawable().apply {
                setColor(if (isSelected) SELECTED_BACKGROUND_COLOR else BACKGROUND_COLOR)
                cornerRadius = 16.dp.toFloat()
            }
        }

        private companion object {
            const val TEXT_COLOR = 0xFF212121.toInt()
            const val SELECTED_TEXT_COLOR = 0xFFFFFFFF.toInt()
            const val BACKGROUND_COLOR = 0xFFF0F0F0.toInt()
            const val SELECTED_BACKGROUND_COLOR = 0xFF212121.toInt()
        }
    }

    private object CategoryDiff : DiffUtil.ItemCallback<CategoryItem>() {
        override fun areItemsTheSame(oldItem: CategoryItem, newItem: CategoryItem): Boolean = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: CategoryItem, newItem: CategoryItem): Boolean = oldItem == newItem
    }
}

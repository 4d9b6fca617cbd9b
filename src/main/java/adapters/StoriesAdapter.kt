/*
 * Shows story titles in a list, installing a horizontal layout manager if none was set. It reports
 * the tapped position, not a story, to onClick. As a ListAdapter it diffs each new list against
 * the old: stories match when both page id and preview path are equal, and are rebound when
 * unequal.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import databinding.ItemStoryBinding
import entities.Story

class StoriesAdapter(
    private val onClick: (position: Int) -> Unit,
) : ListAdapter<Story, StoriesAdapter.StoryViewHolder>(StoryDiff) {

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, RecyclerView.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
        val holder = StoryViewHolder(ItemStoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        holder.binding.root.setOnClickListener {
            // Read at tap time so it reflects moves since binding; NO_POSITION during pending
            // updates is dropped. The receiver gets an adapter position and must map it back
            // through its own list.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onClick(position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class StoryViewHolder(val binding: ItemStoryBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(story: Story) {
            binding.storyTitle.text = story.title
        }
    }

    private object StoryDiff : DiffUtil.ItemCallback<Story>() {
        override fun areItemsTheSame(oldItem: Story, newItem: Story): Boolean =
            oldItem.pageId == newItem.pageId && oldItem.previewPath == newItem.previewPath

        override fun areContentsTheSame(oldItem: Story, newItem: Story): Boolean = oldItem == newItem
    }
}

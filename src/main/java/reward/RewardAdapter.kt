/*
 * Shows reward models as single-choice list rows, checking selected and received rewards,
 * disabling locked ones and passing clicks back to the caller.
 */
package reward

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import promo.RewardModel

class RewardAdapter(private val rewardClickListener: (RewardModel) -> Unit) : ListAdapter<RewardModel, RewardAdapter.Holder>(Diff) {

    class Holder(val view: CheckedTextView) : RecyclerView.ViewHolder(view)

    /**
     * Uses the platform's single-choice row layout, whose root view is a CheckedTextView, so the
     * cast holds.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_single_choice, parent, false) as CheckedTextView)

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.view) {
        val reward = getItem(position)
        text = reward.title
        isChecked = reward is RewardModel.Selected || reward is RewardModel.Received
        isEnabled = reward !is RewardModel.Locked
        setOnClickListener { rewardClickListener(reward) }
    }

    private object Diff : DiffUtil.ItemCallback<RewardModel>() {
        /**
         * Rows match by id, and a subtype change under the same id counts as changed content
         * because data classes of different types are never equal.
         */
        override fun areItemsTheSame(old: RewardModel, new: RewardModel) = old.id == new.id
        override fun areContentsTheSame(old: RewardModel, new: RewardModel) = old == new
    }
}

package ru.obterel.android.feature.cart.delivery.dialog.promoevent

import androidx.lifecycle.ViewModel
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import promo.Promo
import promo.RewardModel

class PromoEventViewModel @AssistedInject constructor(@Assisted promo: Promo) : ViewModel() {

    class State(val promo: Promo, val rewards: List<RewardModel>, val selectedReward: RewardModel)

    private val mutableState = MutableStateFlow(state(promo, null))
    val state: StateFlow<State> = mutableState

    private fun state(promo: Promo, selectedId: Int?): State {
        val rewards = promo.rewards.orEmpty().map {
            // LOCKED and RECEIVED win over the selection; selectedId only turns an otherwise
            // available reward into Selected.
            when {
                it.state == Promo.State.LOCKED -> RewardModel.Locked(it.id, it.title)
                it.state == Promo.State.RECEIVED -> RewardModel.Received(it.id, it.title)
                it.id == selectedId -> RewardModel.Selected(it.id, it.title)
                else -> RewardModel.Available(it.id, it.title)
            }
        }
        // Falls back from Selected to Received to the first reward; with no rewards a Locked
        // placeholder built from the promo itself is used.
        val selected = rewards.firstOrNull { it is RewardModel.Selected } ?: rewards.firstOrNull { it is RewardModel.Received }
        return State(promo, rewards, selected ?: rewards.firstOrNull() ?: RewardModel.Locked(promo.id, promo.title.orEmpty()))
    }

    fun onRewardClick(reward: RewardModel) {
        // Only available rewards can be selected; each click rebuilds the whole state.
        if (reward is RewardModel.Available) mutableState.value = state(mutableState.value.promo, reward.id)
    }

    fun onReceiveAllClick(onSuccess: (Int) -> Unit) = onSuccess(mutableState.value.promo.id)

    /**
     * Does nothing when the selection is only a Received or fallback reward.
     */
    fun onReceiveClick(onSuccessWithRewardId: (Int) -> Unit) {
        (mutableState.value.selectedReward as? RewardModel.Selected)?.let { onSuccessWithRewardId(it.id) }
    }

    @AssistedFactory
    interface Factory {
        fun create(promo: Promo): PromoEventViewModel
    }
}

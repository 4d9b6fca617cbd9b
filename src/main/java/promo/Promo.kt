/*
 * Serializable promo data with per-reward states, plus a sealed display model that adds a Selected
 * state for rewards shown in a list.
 */
package promo

import java.io.Serializable

data class Promo(
    val id: Int,
    val title: String?,
    val disclamerText: String?,
    val isApplied: Boolean,
    val rewards: List<Reward>?
) : Serializable {

    data class Reward(val id: Int, val title: String, val state: State) : Serializable

    enum class State { AVAILABLE, LOCKED, RECEIVED }
}

/**
 * Each subtype carries only id and title, so two models with the same fields but different
 * subtypes are not equal.
 */
sealed class RewardModel {
    abstract val id: Int
    abstract val title: String

    data class Available(override val id: Int, override val title: String) : RewardModel()
    data class Selected(override val id: Int, override val title: String) : RewardModel()
    data class Locked(override val id: Int, override val title: String) : RewardModel()
    data class Received(override val id: Int, override val title: String) : RewardModel()
}

/*
 * Bonus display state: enabled and authorized flags, and the amount as text.
 */
package models

data class BonusesModel(val isEnabled: Boolean, val isAuthorized: Boolean, val bonusesAmount: String)

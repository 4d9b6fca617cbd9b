package models

/** The bonuses chip: on or off in the shop, the forecast of bonuses for a logged-in user. */
data class BonusesModel(val isEnabled: Boolean, val isAuthorized: Boolean, val bonusesAmount: String)

package model

/** A city the shop works in. */
data class City(val id: Int, val name: String, val latitude: Double, val longitude: Double, val timeZone: String?)

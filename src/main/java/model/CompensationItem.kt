package model

import java.io.Serializable

/** A compensation the shop owes the user (for a late or spoilt order), to pay part of an order with. */
data class CompensationItem(val id: Int, val title: String, val amount: Float) : Serializable

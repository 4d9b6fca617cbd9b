/*
 * Serializable compensation option with a title and an amount.
 */
package model

import java.io.Serializable

data class CompensationItem(val id: Int, val title: String, val amount: Float) : Serializable

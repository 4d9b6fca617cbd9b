/*
 * Serializable description of a bonus program: its statuses with optional sums and cashback
 * values, its payment percent and its code type.
 */
package domain

import java.io.Serializable
import settings.BonusSettings

data class BonusProgram(
    val id: Int,
    val title: String,
    val statuses: List<Status>,
    val paymentPercent: Int,
    val codeType: BonusSettings.CodeType
) : Serializable {
    data class Status(val number: Int, val sum: Float?, val cashback: Int) : Serializable
}

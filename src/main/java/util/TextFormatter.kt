/*
 * Splits a card number's digits into groups of four from the left; for example, 12345678 becomes
 * "1234 5678".
 */
package util

object TextFormatter {
    fun formatCardNumber(number: Long) = number.toString().chunked(4).joinToString(" ")
}

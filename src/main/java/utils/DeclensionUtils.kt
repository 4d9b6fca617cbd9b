/*
 * Formats integers and prices with Russian locale symbols and picks the Russian plural form of the
 * bonus word for a count.
 */
package utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

object DeclensionUtils {

    fun formatNumber(number: Int): String = NumberFormat.getIntegerInstance(Locale("ru")).format(number).replace('\u00A0', ' ')

    fun formatPrice(price: Number): String = DecimalFormat("0.##", DecimalFormatSymbols(Locale("ru"))).format(price.toDouble())

    fun getBonusesText(count: Int): String {
        // Endings 11 to 14 are checked before the last digit, so 11 and 111 give бонусов, 21 gives
        // бонус and 22 gives бонуса.
        val word = when {
            count % 100 in 11..14 -> "бонусов"
            count % 10 == 1 -> "бонус"
            count % 10 in 2..4 -> "бонуса"
            else -> "бонусов"
        }
        return "+${formatNumber(count)} $word"
    }
}

package utils

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat
import java.util.Locale

object DeclensionUtils {

    /** 12345 -> "12 345", as Russian texts write numbers. */
    fun formatNumber(number: Int): String = NumberFormat.getIntegerInstance(Locale("ru")).format(number).replace('\u00A0', ' ')

    /** A price in rubles as the app writes it: "1500", "12,5", "12,55" (no grouping, the Russian separator). */
    fun formatPrice(price: Number): String = DecimalFormat("0.##", DecimalFormatSymbols(Locale("ru"))).format(price.toDouble())

    /** "+1 бонус", "+3 бонуса", "+25 бонусов". */
    fun getBonusesText(count: Int): String {
        val word = when {
            count % 100 in 11..14 -> "бонусов"
            count % 10 == 1 -> "бонус"
            count % 10 in 2..4 -> "бонуса"
            else -> "бонусов"
        }
        return "+${formatNumber(count)} $word"
    }
}

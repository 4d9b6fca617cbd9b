package utils

import java.text.NumberFormat
import java.util.Locale

object DeclensionUtils {

    /** 12345 -> "12 345", as Russian texts write numbers. */
    fun formatNumber(number: Int): String = NumberFormat.getIntegerInstance(Locale("ru")).format(number).replace('\u00A0', ' ')
}

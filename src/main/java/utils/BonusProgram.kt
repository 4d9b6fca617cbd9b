package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Date texts of the bonus program's screens, in Russian. */
object BonusProgram {

    enum class DateFormat(val pattern: String) {
        DATE_DAY_SHORT_MONTH_YEAR("d MMM yyyy"),
    }

    fun formatDate(format: DateFormat, date: Date): String =
        SimpleDateFormat(format.pattern, Locale("ru")).format(date)
}

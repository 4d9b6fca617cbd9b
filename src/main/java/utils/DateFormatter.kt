package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateFormatter {

    enum class DateFormat(val pattern: String) {
        DATE_DAY_SHORT_MONTH_YEAR("d MMM yyyy"),
        TIME_24H("HH:mm"),
        DATE_DAY_MONTH_DOTTED("dd.MM"),
        DATE_DAY_OF_WEEK_DAY_FULL_MONTH("EEEE, d MMMM"),
        DATE("yyyy-MM-dd"),
        DATE_BIRTHDAY("dd.MM.yyyy"),
    }

    fun formatDate(format: DateFormat, date: Date, timeZone: String? = null): String =
        SimpleDateFormat(format.pattern, Locale("ru")).apply { timeZone?.let { this.timeZone = TimeZone.getTimeZone(it) } }.format(date)
}

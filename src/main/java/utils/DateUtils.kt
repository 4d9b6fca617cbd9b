/*
 * Treats a date as today when its formatted date matches the current one in the same time zone.
 */
package utils

import java.util.Date
import utils.DateFormatter.DateFormat

object DateUtils {

    fun isToday(date: Date, timeZone: String?) =
        DateFormatter.formatDate(DateFormat.DATE, date, timeZone) == DateFormatter.formatDate(DateFormat.DATE, Date(), timeZone)
}

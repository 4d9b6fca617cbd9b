package utils

import java.util.Date
import utils.BonusProgram.DateFormat

object DateUtils {

    fun isToday(date: Date, timeZone: String?) =
        BonusProgram.formatDate(DateFormat.DATE, date, timeZone) == BonusProgram.formatDate(DateFormat.DATE, Date(), timeZone)
}

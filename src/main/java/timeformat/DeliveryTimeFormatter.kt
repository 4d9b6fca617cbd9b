/*
 * Formats the wall-clock time a given number of minutes from now as HH:mm, in the named zone or in
 * the device's zone when none is given.
 */
package timeformat

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object DeliveryTimeFormatter {

    fun format(minutes: Int, timeZone: String?): String {
        val zone = timeZone?.let(ZoneId::of) ?: ZoneId.systemDefault()
        return ZonedDateTime.now(zone).plusMinutes(minutes.toLong()).format(DateTimeFormatter.ofPattern("HH:mm"))
    }
}

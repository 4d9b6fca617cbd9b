package timeformat

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** The time of day, in the city's time zone, when an order made now arrives in [minutes]. */
object DeliveryTimeFormatter {

    fun format(minutes: Int, timeZone: String?): String {
        val zone = timeZone?.let(ZoneId::of) ?: ZoneId.systemDefault()
        return ZonedDateTime.now(zone).plusMinutes(minutes.toLong()).format(DateTimeFormatter.ofPattern("HH:mm"))
    }
}

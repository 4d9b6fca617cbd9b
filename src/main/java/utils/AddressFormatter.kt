package utils

import android.content.Context
import ru.obterel.android.R

/** The address line of a dialog: "<city>, <street>". */
object AddressFormatter {

    /** [street] without its trailing comma, after [cityName] unless that is blank. */
    fun format(context: Context, cityName: String, street: String): String {
        val cleanStreet = street.trim().removeSuffix(",").trimEnd()
        return when {
            cityName.isBlank() -> cleanStreet
            cleanStreet.isEmpty() -> cityName.trim()
            else -> context.getString(R.string.home_address_with_city, cityName.trim(), cleanStreet)
        }
    }
}

/*
 * Joins a city name and a street into one address string.
 */
package utils

import android.content.Context
import ru.obterel.android.R

object AddressFormatter {

    fun format(context: Context, cityName: String, street: String): String {
        // Example: " Main St, " becomes "Main St"; a blank city returns only the street, and an
        // empty street returns only the trimmed city.
        val cleanStreet = street.trim().removeSuffix(",").trimEnd()
        return when {
            cityName.isBlank() -> cleanStreet
            cleanStreet.isEmpty() -> cityName.trim()
            else -> context.getString(R.string.home_address_with_city, cityName.trim(), cleanStreet)
        }
    }
}

/*
 * Builds the title and icon for a delivery or pickup slot. The title uses a minutes text when time
 * is set, and otherwise the date formatted as HH:mm in the given zone. Only DELIVERY counts as
 * delivery, so SELF and SELF_CAR both get the pickup strings and icon.
 */
package delivery

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ru.obterel.android.R

class DeliveryInfo(
    val type: DeliveryOption.DeliveryType,
    val date: Date,
    val time: Int?,
    val timeZone: String?,
) {

    fun getTitle(context: Context): CharSequence {
        val isDelivery = type == DeliveryOption.DeliveryType.DELIVERY
        return when {
            time != null -> context.getString(
                if (isDelivery) R.string.home_delivery_in_minutes else R.string.home_pickup_in_minutes,
                time,
            )
            else -> context.getString(
                if (isDelivery) R.string.home_delivery_at_time else R.string.home_pickup_at_time,
                formatClock(),
            )
        }
    }

    fun getIcon(context: Context): Drawable? = ContextCompat.getDrawable(
        context,
        if (type == DeliveryOption.DeliveryType.DELIVERY) R.drawable.ic_delivery_courier else R.drawable.ic_delivery_pickup,
    )

    private fun formatClock(): String = SimpleDateFormat("HH:mm", Locale("ru")).apply {
        // A null zone id uses the device default, and an id TimeZone does not know yields GMT. An
        // instant that is 09:30 in GMT shows as 12:30 with "GMT+03:00".
        timeZone = this@DeliveryInfo.timeZone?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()
    }.format(date)
}

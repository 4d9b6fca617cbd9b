/*
 * Shows a dialog that lists delivery time slots starting at a minimum time read from its
 * arguments, formats them in an optional time zone, and reports the picked Date to a listener set
 * by the caller. The listener is kept only in memory, not in the arguments.
 */
package timepicker

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import java.util.Date
import ru.obterel.android.R
import utils.DateFormatter
import utils.DateFormatter.DateFormat

class DeliveryTimeDialog : DialogFragment() {

    private var listener: ((Date) -> Unit)? = null

    fun setListener(listener: (Date) -> Unit) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val nearest = requireArguments().getLong(MIN_DATE)
        val step = 30 * 60_000L
        // The slots are the minimum itself plus the twelve following half-hour marks; for example,
        // a minimum of 10:10 rounds up to 10:30 and gives 10:10, then 10:30 through 16:00.
        val slots = listOf(Date(nearest)) + (1..12).map { Date((nearest + step - 1) / step * step + it * step - step) }.filter { it.time > nearest }
        val zone = requireArguments().getString(TIME_ZONE)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.delivery_time_title)
            .setItems(slots.map { DateFormatter.formatDate(DateFormat.TIME_24H, it, zone) }.toTypedArray()) { _, i -> listener?.invoke(slots[i]) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val MIN_DATE = "DeliveryTimeDialog.MIN_DATE"
        private const val TIME_ZONE = "DeliveryTimeDialog.TIME_ZONE"

        fun createArguments(minDate: Date, currentDate: Date?, isDelivery: Boolean, isRestaurant: Boolean, displayTimeZone: String?) =
            bundleOf(MIN_DATE to minDate.time, TIME_ZONE to displayTimeZone)
    }
}

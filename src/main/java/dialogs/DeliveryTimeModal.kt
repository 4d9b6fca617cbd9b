/*
 * Bottom sheet showing when a delivery or pickup happens. newInstance writes the type ordinal, the
 * optional date and minutes, and the zone id into the arguments. onViewCreated rebuilds a
 * DeliveryInfo from them and lets it choose the title and icon.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import delivery.DeliveryInfo
import delivery.DeliveryOption
import java.util.Date
import ru.obterel.android.R

class DeliveryTimeModal : DismissActionSheet() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.modal_delivery_time, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        // The ordinal indexes DeliveryType.values(), so it must be 0 to 2, and any other value
        // throws. A missing date means the current moment. containsKey tells an absent time from
        // zero, and an absent time gives null, which switches the title to the clock text.
        val info = DeliveryInfo(
            DeliveryOption.DeliveryType.values()[args.getInt(TYPE)],
            if (args.containsKey(DATE)) Date(args.getLong(DATE)) else Date(),
            if (args.containsKey(TIME)) args.getInt(TIME) else null,
            args.getString(TIME_ZONE),
        )
        view.requireViewById<TextView>(R.id.deliveryTimeTitle).apply {
            text = info.getTitle(context)
            setCompoundDrawablesRelativeWithIntrinsicBounds(info.getIcon(context), null, null, null)
        }
        view.requireViewById<View>(R.id.btnOk).setOnClickListener { dismiss() }
    }

    companion object {
        private const val TYPE = "ru.goulash.losossir.DeliveryTimeModal.TYPE"
        private const val DATE = "ru.goulash.losossir.DeliveryTimeModal.DATE"
        private const val TIME = "ru.goulash.losossir.DeliveryTimeModal.TIME"
        private const val TIME_ZONE = "ru.goulash.losossir.DeliveryTimeModal.TIME_ZONE"

        fun newInstance(typeOrdinal: Int, date: Date?, time: Int?, timeZone: String?) = DeliveryTimeModal().apply {
            arguments = Bundle().apply {
                putInt(TYPE, typeOrdinal)
                // Null date and time are skipped rather than stored, and the containsKey checks on
                // reading rely on that.
                date?.let { putLong(DATE, it.time) }
                time?.let { putInt(TIME, it) }
                putString(TIME_ZONE, timeZone)
            }
        }
    }
}

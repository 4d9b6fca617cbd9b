package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.obterel.android.R

/** Views of item_current_order.xml: an order on its way, its number and status. */
class ItemCurrentOrderBinding private constructor(val root: View) {
    val orderNumber: TextView = root.requireViewById(R.id.orderNumber)
    val orderStatus: TextView = root.requireViewById(R.id.orderStatus)

    companion object {
        fun bind(view: View) = ItemCurrentOrderBinding(view)

        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.item_current_order, parent, attachToParent))
    }
}

package databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class FragmentCartPaymentBinding private constructor(val root: View) {
    class Progress(val root: View)

    val paymentTypesEmpty: View = root.requireViewById(R.id.paymentTypesEmpty)
    val recycler: RecyclerView = root.requireViewById(R.id.recycler)
    val relativeLayout1 = Progress(root.requireViewById(R.id.relativeLayout1))

    companion object {
        fun bind(view: View) = FragmentCartPaymentBinding(view)
    }
}

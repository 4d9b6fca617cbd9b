package checkout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import delivery.DeliveryOption
import models.PaymentItem
import models.PaymentType
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CartPaymentView : MvpView {
    @AddToEndSingle
    fun showPaymentItems(paymentItems: List<PaymentItem>, indexUpdate: List<Int>)

    @OneExecution
    fun onPaymentTypeSelected(paymentType: PaymentType?, deliveryType: DeliveryOption.DeliveryType?)

    @AddToEndSingle
    fun showProgress(value: Boolean)
}

interface CartChangeView : MvpView {
    @OneExecution
    fun onChangeConfirmed()

    @AddToEndSingle
    fun showChange(amountClean: Float, banknotes: List<Int>)
}

/** Fades the view out (or back in). */
fun View.animateClose(isShown: Boolean) {
    animate().alpha(if (isShown) 1f else 0f).setDuration(200L)
}

/** The ways to pay, a row each. */
class PaymentTypesAdapter(private val onClick: (PaymentItem) -> Unit) : RecyclerView.Adapter<PaymentTypesAdapter.Holder>() {

    private var items = mutableListOf<PaymentItem>()

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    fun setItems(items: MutableList<PaymentItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.view.text = item.type.title
        holder.view.isSelected = item.isSelected
        holder.view.setOnClickListener { onClick(item) }
    }
}

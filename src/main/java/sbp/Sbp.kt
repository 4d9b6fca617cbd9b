package sbp

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.PaymentMember
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface SbpPaymentView : MvpView {
    @AddToEndSingle
    fun showLoading(show: Boolean)

    @AddToEndSingle
    fun showMembers(members: List<PaymentMember>)

    @OneExecution
    fun openPayment(url: String, qrUrl: String, bankInvoiceId: String, intentUrl: String)
}

/** The banks of the Faster Payments System, a row each. */
class SbpPaymentAdapter(private val onClick: (PaymentMember) -> Unit) : RecyclerView.Adapter<SbpPaymentAdapter.Holder>() {

    private var items = emptyList<PaymentMember>()

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    fun setItems(items: List<PaymentMember>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val member = items[position]
        holder.view.text = member.bankName
        holder.view.setOnClickListener { onClick(member) }
    }
}

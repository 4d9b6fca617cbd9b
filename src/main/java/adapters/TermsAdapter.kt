/*
 * Lists delivery terms, each showing how much is left to reach it given the current cart total,
 * and sends a tapped term to onClick. setTerms stores terms and total together and redraws every
 * row.
 */
package adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import deliveryterms.DeliveryTerm
import ru.obterel.android.R
import utils.DeclensionUtils

class TermsAdapter(private val onClick: (DeliveryTerm) -> Unit) : RecyclerView.Adapter<TermsAdapter.Holder>() {

    private var terms = emptyList<DeliveryTerm>()
    private var total = 0f

    fun setTerms(terms: List<DeliveryTerm>, total: Float) {
        this.terms = terms
        this.total = total
        notifyDataSetChanged()
    }

    override fun getItemCount() = terms.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_delivery_term, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val term = terms[position]
        // The threshold is sum for Minimum and fromSum for FromSum, and any other term uses total
        // itself, so its remainder is 0. For example, FromSum 1500 with total 1200 shows 300 left,
        // and a total above the threshold gives a negative remainder.
        val sum = when (term) {
            is DeliveryTerm.Minimum -> term.sum
            is DeliveryTerm.FromSum -> term.fromSum
            else -> total
        }
        val context = holder.text.context
        holder.text.text = context.getString(R.string.cart_term_left, term.text(context), DeclensionUtils.formatPrice(sum - total))
        holder.text.setOnClickListener { onClick(term) }
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)
}

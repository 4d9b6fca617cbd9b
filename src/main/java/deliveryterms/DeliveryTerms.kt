/*
 * Turns cart and price data into delivery conditions and shows them in a bottom sheet.
 * DeliveryTermsProvider puts the cart's minimum order first, then one FromSum for each price term
 * that DeliveryTermsBuilder builds. That list goes to DeliveryTermsDialog.newInstance, is
 * serialized into the arguments, and is rendered as one TextView per term in list order.
 */
package deliveryterms

import utils.DeclensionUtils
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import delivery.PriceTime
import entities.Cart
import java.io.Serializable
import ru.obterel.android.R

/**
 * Serializable so that a list of terms can be stored in a fragment's arguments Bundle.
 */
sealed class DeliveryTerm : Serializable {
    abstract fun text(context: Context): String

    open fun appliesTo(total: Float) = true

    class Fixed(val price: Float) : DeliveryTerm() {
        override fun text(context: Context) = context.getString(R.string.delivery_term_fixed, rubles(price))
    }

    class FromSum(val fromSum: Float, val price: Float) : DeliveryTerm() {
        override fun text(context: Context) = context.getString(R.string.delivery_term_from_sum, rubles(fromSum), rubles(price))
        /**
         * The check is inclusive: with fromSum 1000, a total of exactly 1000 qualifies.
         */
        override fun appliesTo(total: Float) = total >= fromSum
    }

    class Minimum(val sum: Float) : DeliveryTerm() {
        override fun text(context: Context) = context.getString(R.string.delivery_term_minimum, rubles(sum))
        override fun appliesTo(total: Float) = total >= sum
    }
}

private fun rubles(value: Float) = DeclensionUtils.formatPrice(value)

class DeliveryTermsBuilder {

    fun build(priceTime: PriceTime): List<DeliveryTerm> = priceTime.terms.orEmpty().map { DeliveryTerm.FromSum(it.fromSum, it.price) }

    fun buildMessage(context: Context, priceTime: PriceTime): String {
        // A missing fixedPrice is shown as 0.
        val price = context.getString(R.string.delivery_price, rubles(priceTime.fixedPrice ?: 0f))
        // Only a term whose price is exactly 0f counts as free, and the first such term in list
        // order is used. With none, just the price text is returned. For fixedPrice 199 and terms
        // (1000, 99) and (2000, 0), the result is the price text for 199, a comma, and the
        // free-from text for 2000.
        val free = priceTime.terms?.firstOrNull { it.price == 0f } ?: return price
        return price + ", " + context.getString(R.string.delivery_free_from, rubles(free.fromSum))
    }
}

class DeliveryTermsProvider {
    fun getTerms(cart: Cart): List<DeliveryTerm> =
        listOf(DeliveryTerm.Minimum(cart.minimumAmount)) + cart.priceTime?.let(DeliveryTermsBuilder()::build).orEmpty()
}

class DeliveryTermsDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_delivery_terms, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.requireViewById<LinearLayout>(R.id.terms)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        (requireArguments().getSerializable(TERMS) as List<DeliveryTerm>).forEach { term ->
            list.addView(TextView(requireContext()).apply { text = term.text(context); setPadding(0, 12, 0, 12) })
        }
    }

    companion object {
        private const val TERMS = "ru.goulash.losossir.DELIVERY_TERMS"

        fun newInstance(terms: List<DeliveryTerm>) = DeliveryTermsDialog().apply {
            // Copied into an ArrayList because putSerializable needs a Serializable value and the
            // List type does not declare one.
            arguments = Bundle().apply { putSerializable(TERMS, ArrayList(terms)) }
        }
    }
}

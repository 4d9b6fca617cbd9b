package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashToolbar

class FragmentCartDeliveryBinding private constructor(val root: View) {
    val additionalCard: View = root.requireViewById(R.id.additionalCard)
    val selectProductOverlay = Overlay(root.requireViewById(R.id.selectProductOverlay))
    val paymentAmount: TextView = root.requireViewById(R.id.paymentAmount)
    val recommendedTitle: View = root.requireViewById(R.id.recommendedTitle)
    val recommendedRecycler: RecyclerView = root.requireViewById(R.id.recommendedRecycler)
    val cartRecycler: RecyclerView = root.requireViewById(R.id.cartRecycler)
    val deliveryTermsRecycler: RecyclerView = root.requireViewById(R.id.deliveryTermsRecycler)
    val paymentLayout: View = root.requireViewById(R.id.paymentLayout)
    val loadingOverlay = FragmentAuthCartBinding.Layout(root.requireViewById(R.id.loadingOverlay))
    val title: GoulashToolbar = root.requireViewById(R.id.title)
    val scrollView: NestedScrollView = root.requireViewById(R.id.scrollView)
    val additionalChips: ViewGroup = root.requireViewById(R.id.additionalChips)
    val additionalPrice: TextView = root.requireViewById(R.id.additionalPrice)
    val paymentTitle: View = root.requireViewById(R.id.paymentTitle)
    val paymentProgress: View = root.requireViewById(R.id.paymentProgress)

    class Overlay(val root: View) {
        val message: TextView = root.requireViewById(R.id.message)
    }

    companion object {
        fun bind(view: View) = FragmentCartDeliveryBinding(view)
    }
}

class ProductChipBinding private constructor(val root: Chip) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup, attach: Boolean) =
            ProductChipBinding(inflater.inflate(R.layout.product_chip, parent, attach) as Chip)
    }
}

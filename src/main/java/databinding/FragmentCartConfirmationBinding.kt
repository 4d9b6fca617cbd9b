package databinding

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashButton
import ru.obterel.android.view.component.design_system.GoulashInput
import ru.obterel.android.view.component.design_system.GoulashToolbar

class FragmentCartConfirmationBinding private constructor(val root: View) {
    class Progress(val root: View)
    class Shimmer(val layoutShimmer: ShimmerFrameLayout)

    private fun text(id: Int): TextView = root.requireViewById(id)

    val toolbar: GoulashToolbar = root.requireViewById(R.id.toolbar)
    val tvDeliveryTime = text(R.id.tvDeliveryTime)
    val timeSelectionSubtitle = text(R.id.timeSelectionSubtitle)
    val tvPaymentType = text(R.id.tvPaymentType)
    val paymentSelectionSubtitle = text(R.id.paymentSelectionSubtitle)
    val tvAddress = text(R.id.tvAddress)
    val addressSelectionSubtitle = text(R.id.addressSelectionSubtitle)
    val btnConfirmOrder: GoulashButton = root.requireViewById(R.id.btnConfirmOrder)
    val cartPayByCompensation = text(R.id.cartPayByCompensation)
    val cntrPaidDelivery: View = root.requireViewById(R.id.cntrPaidDelivery)
    val paidDeliveryText = text(R.id.paidDeliveryText)
    val paymentBonusesContainer: View = root.requireViewById(R.id.paymentBonusesContainer)
    val emailET: GoulashInput = root.requireViewById(R.id.emailET)
    val progress = Progress(root.requireViewById(R.id.progress))
    val shimmerBlock = Shimmer(root.requireViewById(R.id.layoutShimmer))
    val scrollView: ScrollView = root.requireViewById(R.id.scrollView)
    val purchasedAmountTitle = text(R.id.purchasedAmountTitle)
    val bonusesGained = text(R.id.bonusesGained)
    val bonusesGainedTitle = text(R.id.bonusesGainedTitle)
    val discountSize = text(R.id.discountSize)
    val discountSizeTitle = text(R.id.discountSizeTitle)
    val bonusesLose = text(R.id.bonusesLose)
    val bonusesLoseTitle = text(R.id.bonusesLoseTitle)
    val confirmationDetailsBonusesTxt = text(R.id.confirmationDetailsBonusesTxt)
    val totalAmount = text(R.id.totalAmount)
    val submitLayout: View = root.requireViewById(R.id.submitLayout)

    companion object {
        fun bind(view: View) = FragmentCartConfirmationBinding(view)
    }
}

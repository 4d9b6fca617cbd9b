package databinding

import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import views.PhoneInputView

class FragmentAuthCartBinding private constructor(val root: View) {
    val scroll: ScrollView = root.requireViewById(R.id.scroll)
    val sendConfirmationTextView: TextView = root.requireViewById(R.id.sendConfirmationTextView)
    val phoneInput: PhoneInputView = root.requireViewById(R.id.phoneInput)
    val bottomBar: View = root.requireViewById(R.id.bottomBar)
    val submitLayout = SubmitLayout(root.requireViewById(R.id.submitLayout))
    val animationShimmer: View = root.requireViewById(R.id.animationShimmer)
    val shimmerLayout = Layout(root.requireViewById(R.id.shimmerLayout))
    val ivBack: View = root.requireViewById(R.id.ivBack)
    val skipButton: View = root.requireViewById(R.id.skipButton)
    val typesRecycler: RecyclerView = root.requireViewById(R.id.typesRecycler)
    val agreementTextView: TextView = root.requireViewById(R.id.agreementTextView)
    val headerObterel: View = root.requireViewById(R.id.headerObterel)
    val animationLogo: View = root.requireViewById(R.id.animationLogo)
    val centerAnchor: View = root.requireViewById(R.id.centerAnchor)

    class Layout(val root: View)

    class SubmitLayout(val root: View) {
        val submitButton: View = root.requireViewById(R.id.submitButton)
    }

    companion object {
        fun bind(view: View) = FragmentAuthCartBinding(view)
    }
}

package databinding

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import ru.obterel.android.R

class DialogSbpPaymentBinding private constructor(val root: View) {
    class Shimmer(val searchDishShimmer: ShimmerFrameLayout)

    val recycler: RecyclerView = root.requireViewById(R.id.recycler)
    val search: EditText = root.requireViewById(R.id.search)
    val shimmerBinding = Shimmer(root.requireViewById(R.id.searchDishShimmer))
    val empty: View = root.requireViewById(R.id.empty)

    companion object {
        fun bind(view: View) = DialogSbpPaymentBinding(view)
    }
}

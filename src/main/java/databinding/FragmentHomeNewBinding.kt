package databinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import ru.obterel.android.view.component.BonusesChipView
import ru.obterel.android.view.component.CartButtonView
import ru.obterel.android.view.component.PhotosView

/** View binding of layout fragment_home_new (the home screen: toolbar, catalog, cart button, overlays). */
class FragmentHomeNewBinding private constructor(val root: ViewGroup) {
    val motionLayout: MotionLayout = root.requireViewById(R.id.motionLayout)
    val ivMenu: ImageView = root.requireViewById(R.id.ivMenu)
    val cntrAddress: View = root.requireViewById(R.id.cntrAddress)
    val tvAddressStreet: TextView = root.requireViewById(R.id.tvAddressStreet)
    val tvAddressNumber: TextView = root.requireViewById(R.id.tvAddressNumber)
    val cntrBonuses: View = root.requireViewById(R.id.cntrBonuses)
    val bonusesView: BonusesChipView = root.requireViewById(R.id.bonusesView)
    val tvDeliveryInfo: TextView = root.requireViewById(R.id.tvDeliveryInfo)
    val rvCurrentOrders: RecyclerView = root.requireViewById(R.id.rvCurrentOrders)
    val etSearch: View = root.requireViewById(R.id.etSearch)
    val btnSort: View = root.requireViewById(R.id.btnSort)
    val rvStories: RecyclerView = root.requireViewById(R.id.rvStories)
    val rvCategory: RecyclerView = root.requireViewById(R.id.rvCategory)
    val rvCatalog: RecyclerView = root.requireViewById(R.id.rvCatalog)
    val btnToCart: CartButtonView = root.requireViewById(R.id.btnToCart)
    val ratingContainer: View = root.requireViewById(R.id.ratingContainer)
    val layoutRatingOrder: HomeRatingOrderBinding =
        HomeRatingOrderBinding.bind(root.requireViewById(R.id.layoutRatingOrder))
    val layoutEmptyCatalog: HomeEmptyCatalogBinding =
        HomeEmptyCatalogBinding.bind(root.requireViewById(R.id.layoutEmptyCatalog))
    val layoutPlaceholder: HomePlaceholderBinding =
        HomePlaceholderBinding.bind(root.requireViewById(R.id.layoutPlaceholder))
    val layoutConnectionError: HomeConnectionErrorBinding =
        HomeConnectionErrorBinding.bind(root.requireViewById(R.id.layoutConnectionError))

    companion object {
        fun bind(view: View) = FragmentHomeNewBinding(view as ViewGroup)
    }
}

/** View binding of layout layout_home_connection_error (included as layoutConnectionError). */
class HomeConnectionErrorBinding private constructor(val root: View) {
    val internetConnectionError: View = root.requireViewById(R.id.internetConnectionError)
    val btnRetry: View = root.requireViewById(R.id.btnRetry)

    companion object {
        fun bind(view: View) = HomeConnectionErrorBinding(view)
    }
}

/** View binding of layout layout_home_empty_catalog (included as layoutEmptyCatalog). */
class HomeEmptyCatalogBinding private constructor(val root: View) {
    val btnRetry: View = root.requireViewById(R.id.btnRetry)

    companion object {
        fun bind(view: View) = HomeEmptyCatalogBinding(view)
    }
}

/** View binding of layout layout_home_placeholder (included as layoutPlaceholder). */
class HomePlaceholderBinding private constructor(val root: View) {
    companion object {
        fun bind(view: View) = HomePlaceholderBinding(view)
    }
}

/** View binding of layout layout_home_rating_order (included as layoutRatingOrder): the "rate your order" sheet. */
class HomeRatingOrderBinding private constructor(val root: View) {
    val bottomSheet: ConstraintLayout = root.requireViewById(R.id.bottomSheet)
    val tvDate: TextView = root.requireViewById(R.id.tvDate)
    val tvOrderNumber: TextView = root.requireViewById(R.id.tvOrderNumber)
    val photosView: PhotosView = root.requireViewById(R.id.photosView)
    val ratingBar: RatingBar = root.requireViewById(R.id.ratingBar)

    companion object {
        fun bind(view: View) = HomeRatingOrderBinding(view)
    }
}

package balloons

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.skydoves.balloon.Balloon
import ru.obterel.android.R

/** The balloon at the card's discount label. */
class DiscountBalloonKey : Balloon.Factory() {

    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon =
        Balloon.Builder(context)
            .setText(context.getString(R.string.card_parts_balloon_discount))
            .setLifecycleOwner(lifecycle)
            .setArrowSize(10)
            .setWidthRatio(0.8f)
            .build()
}

/** The balloon at the card's "new product" mark. */
class NewProductBalloonKey : Balloon.Factory() {

    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon =
        Balloon.Builder(context)
            .setText(context.getString(R.string.card_parts_balloon_new_product))
            .setLifecycleOwner(lifecycle)
            .setArrowSize(10)
            .setWidthRatio(0.8f)
            .build()
}

/** The balloon with the rating's score breakdown (R.layout.balloon_rating, holding R.id.ratingLayout). */
class RatingBalloonKey : Balloon.Factory() {

    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon =
        Balloon.Builder(context)
            // Same as .setLayout(Int), which stores the id in layoutRes; setLayout has an overload generic over
            // androidx.viewbinding.ViewBinding, which is not on the classpath.
            .apply { layoutRes = R.layout.balloon_rating }
            .setLifecycleOwner(lifecycle)
            .setArrowSize(10)
            .setWidthRatio(0.8f)
            .build()
}

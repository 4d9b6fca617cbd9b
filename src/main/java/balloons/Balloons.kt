/*
 * Three Balloon factories build tooltips of the same shape, an arrow of size 10 and 80 percent of
 * the screen width, bound to the given lifecycle owner so they are dismissed with it. The discount
 * and new product tooltips show a string resource, while the rating tooltip inflates a custom
 * layout instead of text.
 */
package balloons

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.skydoves.balloon.Balloon
import ru.obterel.android.R

class DiscountBalloonFactory : Balloon.Factory() {

    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon =
        Balloon.Builder(context)
            .setText(context.getString(R.string.card_parts_balloon_discount))
            .setLifecycleOwner(lifecycle)
            .setArrowSize(10)
            .setWidthRatio(0.8f)
            .build()
}

class NewProductBalloonFactory : Balloon.Factory() {

    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon =
        Balloon.Builder(context)
            .setText(context.getString(R.string.card_parts_balloon_new_product))
            .setLifecycleOwner(lifecycle)
            .setArrowSize(10)
            .setWidthRatio(0.8f)
            .build()
}

class RatingBalloonFactory : Balloon.Factory() {

    override fun create(context: Context, lifecycle: LifecycleOwner?): Balloon =
        Balloon.Builder(context)
            .apply { layoutRes = R.layout.balloon_rating }
            .setLifecycleOwner(lifecycle)
            .setArrowSize(10)
            .setWidthRatio(0.8f)
            .build()
}

/*
 * Shows a horizontal row of small rounded tag images, each loaded from a URL string with Glide,
 * and can add a discount badge image to the row. setTags copies the caller's list and picks a cap
 * of 2 or 3 images. addTags then clears the old children, places the discount badge so that it
 * stays within the cap, and adds one image view per tag until the cap is reached.
 */
package ru.obterel.android.view.component.catalog

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel
import extensions.dpToPx
import ru.obterel.android.R

class CatalogTagsHorizontalView(
    context: Context,
    attrs: AttributeSet?
) : LinearLayoutCompat(context, attrs) {

    /**
     * Built once, on first use, and shared by every image view in the row, so all tags get the
     * same corner radius from the radius_micro dimension.
     */
    private val mShapeAppearanceModel by lazy {
        ShapeAppearanceModel
            .Builder()
            .setAllCorners(CornerFamily.ROUNDED, context.resources.getDimension(R.dimen.radius_micro))
            .build()
    }

    init {
        orientation = HORIZONTAL
    }

    private fun loadImage(view: ShapeableImageView, url: String) {
        Glide.with(context).load(Uri.parse(url)).into(view)
    }

    private fun addTags(tags: MutableList<String>, haveDiscount: Boolean, maxCount: Int) {
        // Clears the previous tags so that repeated setTags calls replace the row instead of
        // appending to it.
        removeAllViews()
        val tagImageSize = 20.dpToPx
        val params = LinearLayoutCompat.LayoutParams(
            tagImageSize, tagImageSize
        ).also { params ->
            params.marginStart = 8.dpToPx
        }

        if (haveDiscount) {
            // Places the badge so it is still shown, e.g. maxCount 3 with 4 tags: lastIndex 3 >=
            // 2, so the badge goes to index 2 and shows third. With 1 tag: lastIndex 0 < 2, so it
            // is appended at index 1.
            val discountPosition = maxCount - 1
            if (tags.lastIndex >= discountPosition) {
                tags.add(discountPosition, discountTag)
            } else {
                tags.add(discountTag)
            }
        }
        tags.forEachIndexed { index, url ->
            if (index == maxCount) {
                // Leaves addTags entirely, so tags past the cap are never added.
                return
            }
            val shapeableImageView = getShapeableImageView()
            loadImage(shapeableImageView, url)
            // One params object serves every child, so each image is 20dp square with an 8dp start
            // margin, the first one included.
            addView(shapeableImageView, params)
        }
    }

    private val discountTag get() = "android.resource://ru.goulash.losossir/${R.drawable.ic_tag_discount}"

    private fun getShapeableImageView() =
        ShapeableImageView(context).apply {
            shapeAppearanceModel = this@CatalogTagsHorizontalView.mShapeAppearanceModel
        }

    fun setTags(tags: List<String>, haveDiscount: Boolean, isSmallComponent: Boolean) {
        // Copies the list because addTags inserts the badge into it, so the caller's list is left
        // unchanged.
        addTags(tags.toMutableList(), haveDiscount, if (isSmallComponent) 2 else 3)
    }
}

/*
 * Provides page transformers that rotate each page about its vertical axis by 45 degrees per page
 * of offset, mirrored for right-to-left.
 */
package transformer

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class LtrPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) = turn(page, position, 1)
}

class RtlPageTransformer : ViewPager2.PageTransformer {
    override fun transformPage(page: View, position: Float) = turn(page, position, -1)
}

private fun turn(page: View, position: Float, direction: Int) {
    // The pivot sits on the edge nearest the centre page; for example, LTR at position -0.5 pivots
    // on the right edge and rotates by -22.5 degrees.
    page.pivotX = if (position * direction < 0) page.width.toFloat() else 0f
    page.pivotY = page.height / 2f
    page.rotationY = 45f * position * direction
}

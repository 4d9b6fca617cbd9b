/*
 * Applies a 4 dp gap through an ItemSpacingDecoration, converting to pixels with the
 * RecyclerView's density and keeping the delegate until that pixel value changes.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt

class PhotoItemDecoration : RecyclerView.ItemDecoration() {

    private var spacing: ItemSpacingDecoration? = null
    private var spacingPx = -1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // For density 2.625, 4 × 2.625 = 10.5, which rounds to 11 px.
        val px = (SPACE_DP * parent.resources.displayMetrics.density).roundToInt()
        val decoration = spacing?.takeIf { px == spacingPx } ?: ItemSpacingDecoration(px).also {
            spacing = it
            spacingPx = px
        }
        decoration.getItemOffsets(outRect, view, parent, state)
    }

    private companion object {
        const val SPACE_DP = 4
    }
}

/*
 * Insets every item by half of spacingPx on each side, so two neighbouring items together leave
 * spacingPx between them.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // For spacingPx 5, first is 2 and second is 3, giving left/top 2 and right/bottom 3, so an
        // odd value loses no pixel.
        val first = spacingPx / 2
        val second = spacingPx - first
        outRect.set(first, first, second, second)
    }
}

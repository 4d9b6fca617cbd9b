/*
 * Adds outer spacing before the first item and after the last one, and inner spacing between
 * items, along the list's scrolling axis.
 */
package spacing

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(private val outer: Int, private val inner: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            outRect.setEmpty()
            return
        }
        val itemCount = state.itemCount
        // Every item except the first gets the inner gap before it, so gaps are never doubled; for
        // example, outer 16 and inner 8 with three items gives 16, 8, 8, 16.
        val leading = if (position == 0) outer else inner
        val trailing = if (position == itemCount - 1) outer else 0

        // Layout managers that are not linear are treated as vertical and not reversed.
        val manager = parent.layoutManager as? LinearLayoutManager
        val isHorizontal = manager?.orientation == RecyclerView.HORIZONTAL
        val isReversed = manager?.reverseLayout == true

        if (isHorizontal) {
            val isRtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // The leading gap goes on the right when exactly one of RTL and reverse layout holds,
            // because both together flip it back to the left.
            if (isRtl xor isReversed) {
                outRect.set(trailing, 0, leading, 0)
            } else {
                outRect.set(leading, 0, trailing, 0)
            }
        } else {
            if (isReversed) {
                outRect.set(0, trailing, 0, leading)
            } else {
                outRect.set(0, leading, 0, trailing)
            }
        }
    }
}

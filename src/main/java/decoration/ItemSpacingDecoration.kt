/*
 * Puts a gap of spacePx only on the side of each item that faces the item before it. The first
 * item and views without an adapter position get no offset.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ItemSpacingDecoration(private val spacePx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.setEmpty()
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION || position == 0) {
            return
        }
        val manager = parent.layoutManager as? LinearLayoutManager
        val isReversed = manager?.reverseLayout == true
        // A manager that is not a LinearLayoutManager leaves orientation null, so it falls to the
        // vertical branch and gets a top gap.
        if (manager?.orientation == RecyclerView.HORIZONTAL) {
            val isRtl = parent.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // RTL and reverseLayout each move the previous item to the right, and together they
            // cancel, so xor picks the side.
            if (isRtl xor isReversed) outRect.right = spacePx else outRect.left = spacePx
        } else {
            if (isReversed) outRect.bottom = spacePx else outRect.top = spacePx
        }
    }
}

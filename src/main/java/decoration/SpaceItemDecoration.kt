/*
 * Adds horizontal gaps of startSpace before every item but the first, and with
 * addFirstAndLastSpaces also before the first and after the last.
 */
package decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration(private val startSpace: Int, private val addFirstAndLastSpaces: Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        // With the flag and three items, each item gets a left gap and only the third also gets a
        // right gap.
        outRect.left = if (position > 0 || addFirstAndLastSpaces) startSpace else 0
        outRect.right = if (addFirstAndLastSpaces && position == state.itemCount - 1) startSpace else 0
    }
}

/*
 * Builds a row with one 40dp grey square per path, 8dp apart. setPhotos replaces the previous
 * squares, and an empty list leaves the row empty. Each path is set only as a square's content
 * description.
 */
package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import extensions.dp

class PhotosView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    init {
        orientation = HORIZONTAL
    }

    fun setPhotos(photos: List<String>) {
        removeAllViews()
        photos.forEachIndexed { index, path ->
            val square = View(context).apply {
                setBackgroundColor(0xFFD9D9D9.toInt())
                contentDescription = path
            }
            val params = LayoutParams(40.dp, 40.dp).apply {
                // Only squares after the first get a margin, so the row has no leading gap. Three
                // paths take 40+8+40+8+40 = 136dp.
                if (index > 0) marginStart = 8.dp
            }
            addView(square, params)
        }
    }
}

/*
 * Creates check boxes of a fixed pixel width with the given title and a minimum height of 40 dp,
 * which is 110 px at density 2.75.
 */
package factory

import android.content.Context
import android.view.ViewGroup
import android.widget.CheckBox
import kotlin.math.roundToInt

class CheckBoxFactory(private val context: Context, private val widthPx: Int) {

    fun create(title: String): CheckBox = CheckBox(context).apply {
        layoutParams = ViewGroup.MarginLayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        minHeight = (MIN_HEIGHT_DP * context.resources.displayMetrics.density).roundToInt()
        text = title
    }

    private companion object {
        const val MIN_HEIGHT_DP = 40
    }
}

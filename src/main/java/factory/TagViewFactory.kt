/*
 * Builds single-line, end-ellipsized tag TextViews with fixed margins, padding, text size and
 * background.
 */
package factory

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.roundToInt
import ru.obterel.android.R

class TagViewFactory(private val context: Context) {

    /**
     * The shortest titles come first, and the sort keeps input order among equal lengths. A
     * negative max becomes 0 and yields no tags.
     */
    fun createWithSorting(tags: List<String>, max: Int): List<View> =
        tags.sortedBy { it.length }.take(max.coerceAtLeast(0)).map(::createTag)

    private fun createTag(title: String): TextView = TextView(context).apply {
        layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            rightMargin = GAP_DP.px
            bottomMargin = GAP_DP.px
        }
        setBackgroundResource(R.drawable.bg_card_tag)
        setPadding(PADDING_H_DP.px, PADDING_V_DP.px, PADDING_H_DP.px, PADDING_V_DP.px)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP)
        setTextColor(Color.parseColor("#333333"))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        text = title
    }

    /**
     * Converts dp to pixels with the context density, rounding to the nearest value, so 6 dp at
     * density 1.5 gives 9.
     */
    private val Int.px: Int get() = (this * context.resources.displayMetrics.density).roundToInt()

    private companion object {
        const val GAP_DP = 6
        const val PADDING_H_DP = 10
        const val PADDING_V_DP = 4
        const val TEXT_SP = 12f
    }
}

/*
 * Applies a given typeface to the paint for both measuring and drawing, so the measured width
 * matches the drawn text.
 */
package span

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

    override fun updateDrawState(paint: TextPaint) = updateMeasureState(paint)

    override fun updateMeasureState(paint: TextPaint) {
        paint.typeface = typeface
    }
}

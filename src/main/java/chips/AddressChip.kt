/*
 * Checkable Material chip; setting size applies 13 or 15 sp text, but the default M is only
 * stored, not applied, until size is set.
 */
package chips

import android.content.Context
import android.util.TypedValue
import com.google.android.material.chip.Chip

class AddressChip(context: Context) : Chip(context) {

    enum class Size(val textSp: Float) { S(13f), M(15f) }

    var size: Size = Size.M
        set(value) {
            field = value
            setTextSize(TypedValue.COMPLEX_UNIT_SP, value.textSp)
        }

    init {
        isCheckable = true
    }
}

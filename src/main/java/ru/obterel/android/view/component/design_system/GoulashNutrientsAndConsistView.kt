/*
 * Vertical list of text lines describing a product's nutrition and properties. setModel rebuilds
 * it from scratch each time. Each line is formatted from a string resource, and null or blank
 * values produce no line.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import extensions.dp
import ru.obterel.android.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class GoulashNutrientsAndConsistView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    data class Model(
        val energy: Float?,
        val proteins: Float?,
        val fats: Float?,
        val carbohydrates: Float?,
        val composition: String,
        val shelfLife: String?,
        val storageConditions: String?,
        val allergens: String?,
        val manufacturer: String?,
        val weight: String,
    ) {
        /**
         * True when at least one of the four nutrition values is set.
         */
        val hasNutrients: Boolean get() = listOf(energy, proteins, fats, carbohydrates).any { it != null }
    }

    init {
        orientation = VERTICAL
        setPadding(0, 4.dp, 0, 8.dp)
    }

    fun setModel(model: Model) {
        removeAllViews()
        // Lines appear in a fixed order: energy, nutrients, composition, shelf life, storage
        // conditions, allergens, manufacturer.
        model.energy?.let { addLine(R.string.cart_item_energy, formatNumber(it)) }
        // The three values share one line, and a missing one shows the no-value string. For
        // example, proteins 12.5, fats null and carbohydrates 30 give "12,5", the no-value string
        // and "30".
        if (listOf(model.proteins, model.fats, model.carbohydrates).any { it != null }) {
            addLine(
                R.string.cart_item_nutrients,
                formatOrDash(model.proteins),
                formatOrDash(model.fats),
                formatOrDash(model.carbohydrates),
            )
        }
        model.composition.takeIf { it.isNotBlank() }?.let { addLine(R.string.cart_item_composition, it) }
        model.shelfLife?.takeIf { it.isNotBlank() }?.let { addLine(R.string.cart_item_shelf_life, it) }
        model.storageConditions?.takeIf { it.isNotBlank() }?.let { addLine(R.string.cart_item_storage_conditions, it) }
        model.allergens?.takeIf { it.isNotBlank() }?.let { addLine(R.string.cart_item_allergens, it) }
        model.manufacturer?.takeIf { it.isNotBlank() }?.let { addLine(R.string.cart_item_manufacturer, it) }
    }

    private fun addLine(format: Int, vararg args: Any) {
        val line = TextView(context).apply {
            text = context.getString(format, *args)
            setTextColor(TEXT_COLOR)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 4.dp })
    }

    private fun formatOrDash(value: Float?): String =
        value?.let(::formatNumber) ?: context.getString(R.string.cart_item_no_value)

    private companion object {
        const val TEXT_COLOR = 0xFF444444.toInt()

        // The "0.#" pattern keeps at most one decimal, and Russian symbols use a comma separator:
        // 12.0 gives "12" and 12.46 gives "12,5".
        fun formatNumber(value: Float): String =
            DecimalFormat("0.#", DecimalFormatSymbols(Locale("ru"))).format(value.toDouble())
    }
}

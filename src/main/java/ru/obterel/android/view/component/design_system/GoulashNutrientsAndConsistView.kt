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

/**
 * The product's nutrition facts and composition, one line each: energy, proteins/fats/carbohydrates, composition,
 * shelf life, storage conditions, allergens, manufacturer. Lines without a value are left out.
 */
class GoulashNutrientsAndConsistView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /** What the view shows; [weight] is kept for the caller (the card shows it on its own). */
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
        val hasNutrients: Boolean get() = listOf(energy, proteins, fats, carbohydrates).any { it != null }
    }

    init {
        orientation = VERTICAL
        setPadding(0, 4.dp, 0, 8.dp)
    }

    /** Replaces the lines with those of [model]. */
    fun setModel(model: Model) {
        removeAllViews()
        model.energy?.let { addLine(R.string.cart_item_energy, formatNumber(it)) }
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

        /** "250", "12,5": no decimals when whole, at most one otherwise, the Russian separator. */
        fun formatNumber(value: Float): String =
            DecimalFormat("0.#", DecimalFormatSymbols(Locale("ru"))).format(value.toDouble())
    }
}

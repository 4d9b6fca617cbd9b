/*
 * Row inflated from a layout with a bonus switch, an amount text and a change link. Taps on the
 * switch reach the listener, while setChecked changes it silently. setChangeEnabledOnChecked can
 * make the change link usable only while the switch is on.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import models.BonusesModel
import ru.obterel.android.R

class GoulashPartialBonusesView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    enum class Type { SWITCH_LEFT, SWITCH_RIGHT }

    private val switch: CompoundButton
    private val amount: TextView
    private val change: TextView
    private var listener: ((Boolean) -> Unit)? = null
    private var changeEnabledOnChecked = false
    /**
     * True only during setChecked, so changes made in code skip the listener while updateChange
     * still runs.
     */
    private var isSilent = false

    init {
        gravity = Gravity.CENTER_VERTICAL
        inflate(context, R.layout.view_partial_bonuses, this)
        switch = requireViewById(R.id.bonusesSwitch)
        amount = requireViewById(R.id.bonusesAmount)
        change = requireViewById(R.id.bonusesChange)
        switch.setOnCheckedChangeListener { _, isChecked ->
            updateChange()
            if (!isSilent) listener?.invoke(isChecked)
        }
    }

    fun setModel(model: BonusesModel) {
        amount.text = context.getString(R.string.partial_bonuses_amount, model.bonusesAmount)
        switch.isEnabled = model.isEnabled
    }

    fun setChecked(isChecked: Boolean) {
        isSilent = true
        switch.isChecked = isChecked
        isSilent = false
    }

    fun setType(type: Type) {
        // The switch is removed and re-added, either at index 0 or at the end.
        removeView(switch)
        if (type == Type.SWITCH_LEFT) addView(switch, 0) else addView(switch)
    }

    fun setChangeEnabledOnChecked(value: Boolean) {
        changeEnabledOnChecked = value
        updateChange()
    }

    fun setListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    fun setOnInfoClickListener(listener: () -> Unit) = change.setOnClickListener { listener() }

    private fun updateChange() {
        // When changeEnabledOnChecked is false the link is always enabled; when true, it is
        // enabled only while the switch is checked.
        change.isEnabled = !changeEnabledOnChecked || switch.isChecked
    }
}

/*
 * Builds a promo-code panel from an inflated layout: a switch, a text input with an apply button,
 * and a list whose adapter and layout manager the caller supplies. The enabled state of the input
 * and the button is worked out in one place, updateEnabled, from three flags: whether the switch
 * gates the input, whether the switch is checked, and whether the apply request is loading. A user
 * toggling the switch reaches the external listener, but setChecked changes it without notifying
 * that listener. The apply click passes on trimmed, non-empty text only.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class GoulashPromocodesView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    enum class Type { WITH_SWITCH, WITHOUT_SWITCH }

    private val switch: CompoundButton
    private val input: EditText
    private val apply: Button
    private val list: RecyclerView
    private var listener: ((Boolean) -> Unit)? = null
    /**
     * When true, the input is enabled only while the switch is checked; when false, the switch has
     * no effect on it.
     */
    private var changeEnabledOnChecked = false
    private var isLoading = false
    /**
     * Set only around programmatic switch updates, so the checked-change callback still refreshes
     * enabled state but skips the listener.
     */
    private var isSilent = false

    init {
        orientation = VERTICAL
        inflate(context, R.layout.view_promocodes, this)
        switch = requireViewById(R.id.promocodesSwitch)
        input = requireViewById(R.id.promoInput)
        apply = requireViewById(R.id.applyPromo)
        list = requireViewById(R.id.promoList)
        switch.setOnCheckedChangeListener { _, isChecked ->
            updateEnabled()
            if (!isSilent) listener?.invoke(isChecked)
        }
    }

    fun clear() = input.text.clear()

    fun setListVisible(isVisible: Boolean) {
        list.isVisible = isVisible
    }

    fun setApplyButtonLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        updateEnabled()
    }

    fun setPromoApplied(isSelected: Boolean) {
        input.isSelected = isSelected
        if (isSelected) clear()
    }

    fun setChecked(isChecked: Boolean) {
        // The flag must wrap the assignment because CompoundButton fires its change listener
        // synchronously inside setChecked.
        isSilent = true
        switch.isChecked = isChecked
        isSilent = false
        // Needed when the state did not change, since the change callback then does not run at
        // all.
        updateEnabled()
    }

    fun setMarginHorizontal(margin: Int) = setPadding(margin, paddingTop, margin, paddingBottom)

    fun setType(type: Type) {
        switch.isVisible = type == Type.WITH_SWITCH
    }

    fun setChangeEnabledOnChecked(value: Boolean) {
        changeEnabledOnChecked = value
        updateEnabled()
    }

    fun setLayoutManagerToRecycler(layoutManager: RecyclerView.LayoutManager) {
        list.layoutManager = layoutManager
    }

    fun setAdapter(adapter: RecyclerView.Adapter<*>) {
        list.adapter = adapter
    }

    fun addItemDecoration(decoration: RecyclerView.ItemDecoration) = list.addItemDecoration(decoration)

    fun setListener(listener: (Boolean) -> Unit) {
        this.listener = listener
    }

    fun setOnApplyPromoClickListener(listener: (String) -> Unit) = apply.setOnClickListener {
        // Example: "  ABC " sends "ABC", while empty or whitespace-only input sends nothing.
        input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(listener)
    }

    private fun updateEnabled() {
        // With changeEnabledOnChecked false the input is always enabled; with it true and the
        // switch unchecked, both the input and the button are disabled.
        input.isEnabled = !changeEnabledOnChecked || switch.isChecked
        apply.isEnabled = input.isEnabled && !isLoading
    }
}

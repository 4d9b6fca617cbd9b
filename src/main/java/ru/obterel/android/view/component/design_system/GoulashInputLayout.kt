/*
 * EditText with a text listener that clears the error first, a mask installer, and a hint that can
 * carry a required marker.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doOnTextChanged
import watchers.MaskedInputSource

class GoulashInputLayout(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    fun setOnTextChangedListener(listener: (CharSequence?) -> Unit) = doOnTextChanged { text, _, _, _ ->
        showError(false)
        listener(text)
    }

    fun showError(isError: Boolean) {
        error = if (isError) "" else null
    }

    fun attachWatcher(watcher: MaskedInputSource) = watcher.installOn(this)

    fun setNeedShowRequiredSymbol(isRequired: Boolean) {
        // Any existing " *" is stripped first, so repeated calls never stack it. For example,
        // "Name" becomes "Name *", stays "Name *" on another true, and returns to "Name" on false.
        // A null hint stays null.
        hint = hint?.toString()?.removeSuffix(" *")?.let { if (isRequired) "$it *" else it }
    }
}

/*
 * EditText whose error state is its activated flag, with the built-in error message shown
 * alongside. Every text change clears the error state and passes the text to a single watcher.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doAfterTextChanged
import androidx.core.widget.doOnTextChanged
import android.text.Editable
import android.text.InputFilter
import watchers.MaskedInputSource

class GoulashInput(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    /**
     * Only one watcher is held; addTextWatcher replaces the previous one.
     */
    private var watcher: ((CharSequence) -> Unit)? = null

    init {
        doOnTextChanged { text, _, _, _ ->
            setErrorState(false)
            // A null text is passed to the watcher as an empty string.
            watcher?.invoke(text ?: "")
        }
    }

    fun addTextWatcher(watcher: (CharSequence) -> Unit) {
        this.watcher = watcher
    }

    var textError: String?
        get() = error?.toString()
        set(value) {
            error = value
        }

    /**
     * Stored as the activated state, so state lists using state_activated can style the error.
     */
    var isErrorEnabled: Boolean
        get() = isActivated
        set(value) = setErrorState(value)

    fun addTextChangedListener(listener: (Editable?) -> Unit) = doAfterTextChanged(listener)

    fun addFilter(filter: InputFilter) {
        // Appends to the existing filters instead of replacing them.
        filters += filter
    }

    fun addFilter(watcher: MaskedInputSource) = watcher.installOn(this)

    fun requestInputFocus() = requestFocus()

    fun setOnTextChangedListener(listener: (CharSequence?, Int, Int, Int) -> Unit) = doOnTextChanged(listener)

    fun setErrorState(isError: Boolean) {
        isActivated = isError
        // Turning the error on leaves the message to textError; turning it off also clears the
        // message.
        if (!isError) error = null
    }
}

package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.doOnTextChanged

/** The shop's text field: its error state, and a listener of its text. */
class GoulashInput(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    private var watcher: ((CharSequence) -> Unit)? = null

    init {
        doOnTextChanged { text, _, _, _ ->
            setErrorState(false)
            watcher?.invoke(text ?: "")
        }
    }

    /** The one listener of the text (a later one takes its place). */
    fun addTextWatcher(watcher: (CharSequence) -> Unit) {
        this.watcher = watcher
    }

    fun setErrorState(isError: Boolean) {
        isActivated = isError
        if (!isError) error = null
    }
}

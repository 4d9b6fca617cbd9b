/*
 * EditText for phone entry that lets a mask watcher register itself and forwards after-change
 * listeners and focus clearing.
 */
package views

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import watchers.MaskedInputSource

class PhoneInputView(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {

    fun setFormatWatcher(watcher: MaskedInputSource) = watcher.installOn(this)

    /**
     * Returns the added TextWatcher, which can later be passed to removeTextChangedListener.
     */
    fun addAfterTextChangedListener(listener: (Editable?) -> Unit) = doAfterTextChanged(listener)

    fun clearInputFocus() = clearFocus()
}

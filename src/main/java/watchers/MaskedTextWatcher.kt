/*
 * Formats typed text through a mask: after each edit the raw text goes to the mask descriptor, and
 * the buffer is replaced with the mask's value when they differ.
 */
package watchers

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import masking.MaskDescriptor

abstract class MaskedInputSource : TextWatcher {

    abstract fun getMask(): MaskDescriptor

    fun installOn(view: TextView) = view.addTextChangedListener(this)
}

class MaskedTextWatcher(private val mask: MaskDescriptor) : MaskedInputSource() {

    private var formatting = false

    override fun getMask() = mask

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        // The replace below fires afterTextChanged again, and this flag makes that nested call
        // return instead of reprocessing formatted text.
        if (formatting) return
        mask.value = s.toString()
        // Skips rewriting the buffer when the text already matches the mask.
        if (mask.value != s.toString()) {
            formatting = true
            s.replace(0, s.length, mask.value)
            formatting = false
        }
    }
}

/*
 * Caps input length by delegating every InputFilter call to the platform LengthFilter.
 */
package input

import android.text.InputFilter

class InputLengthFilter(maxLength: Int) : InputFilter by InputFilter.LengthFilter(maxLength)

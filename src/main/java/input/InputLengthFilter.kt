package input

import android.text.InputFilter

/** Takes at most [maxLength] characters. */
class InputLengthFilter(maxLength: Int) : InputFilter by InputFilter.LengthFilter(maxLength)

/*
 * Formats typed characters against a pattern in which '_' is a digit slot and every other
 * character is a literal copied into the output.
 */
package masking

interface Mask {
    fun insert(text: String)
}

class MaskDescriptor(private val format: String, private var strict: Boolean) : Mask {

    private val text = StringBuilder()
    private var position = 0

    /**
     * Assigning a value restarts formatting from an empty buffer at the start of the format.
     */
    var value: String
        get() = text.toString()
        set(value) {
            text.clear()
            position = 0
            insert(value)
        }

    fun setStrictInput(strict: Boolean) {
        this.strict = strict
    }

    /**
     * Keeps every digit of the output, literal ones included, so "+7 (9" gives "79".
     */
    fun toUnformattedString() = text.filter { it.isDigit() }.toString()

    /**
     * Literals up to the next slot are copied first, and a typed character equal to one of them is
     * consumed there. For example, "+79" against "+7 (___) ___-__-__" gives "+7 (9". A non-digit
     * at a slot is dropped. Past the end of the format, characters are appended only when strict
     * is off.
     */
    override fun insert(text: String) {
        for (c in text) {
            var taken = false
            while (position < format.length && format[position] != '_' && !taken) {
                val fixed = format[position++]
                this.text.append(fixed)
                taken = fixed == c
            }
            if (taken) continue
            if (position < format.length) {
                if (c.isDigit()) this.text.append(c).also { position++ }
            } else if (!strict) {
                this.text.append(c)
            }
        }
    }

    override fun toString() = text.toString()

    companion object {
        fun create(format: String) = MaskDescriptor(format, false)
    }
}

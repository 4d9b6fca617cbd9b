package masking

/** A text that fills a format's slots as it is typed. */
interface Mask {
    fun insert(text: String)
}

/**
 * A mask of a format where each '_' is a slot for one digit and every other character is written as it is (a typed
 * character equal to it is taken as written). [terminated]: text past the last slot is dropped.
 */
class MaskDescriptor(private val format: String, private var terminated: Boolean) : Mask {

    private val text = StringBuilder()
    private var position = 0

    /** The text as formatted; setting it formats the new text from the start. */
    var value: String
        get() = text.toString()
        set(value) {
            text.clear()
            position = 0
            insert(value)
        }

    /** Strict: text past the last slot is dropped. */
    fun setStrictInput(strict: Boolean) {
        terminated = strict
    }

    /** The typed digits, with the format's own (a country code's). */
    fun toUnformattedString() = text.filter { it.isDigit() }.toString()

    override fun insert(text: String) {
        for (c in text) {
            // the fixed characters up to the next slot; a typed character equal to one of them is taken as it
            var taken = false
            while (position < format.length && format[position] != '_' && !taken) {
                val fixed = format[position++]
                this.text.append(fixed)
                taken = fixed == c
            }
            if (taken) continue
            if (position < format.length) {
                if (c.isDigit()) this.text.append(c).also { position++ }
            } else if (!terminated) {
                this.text.append(c)
            }
        }
    }

    override fun toString() = text.toString()

    companion object {
        fun create(format: String) = MaskDescriptor(format, false)
    }
}

package masking

/** A text that fills a format's slots as it is typed. */
interface Mask {
    fun insert(text: String)
}

/**
 * A mask of a format where each '_' is a slot for one digit and every other character is written as it is (a typed
 * character equal to it is taken as written). [terminated]: text past the last slot is dropped.
 */
class MaskDescriptor(private val format: String, private val terminated: Boolean) : Mask {

    private val text = StringBuilder()
    private var position = 0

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
}

package utils

object ArrayUtils {

    /** A card's expiry, MM/YY (a MaskDescriptor's format). */
    fun maskSlots() = "__/__"

    /** The sums to pay [amount] with and get change: [amount] rounded up to each banknote, above it, each once, in order. */
    fun changeVariants(amount: Int, banknotes: List<Int>) =
        banknotes.map { (amount + it - 1) / it * it }.filter { it > amount }.distinct().sorted()
}

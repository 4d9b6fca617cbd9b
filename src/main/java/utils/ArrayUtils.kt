/*
 * Lists sums above an amount rounded up to banknote multiples: 130 with 100 and 500 gives 200,
 * 500.
 */
package utils

object ArrayUtils {

    fun maskSlots() = "__/__"

    fun changeVariants(amount: Int, banknotes: List<Int>) =
        banknotes.map { (amount + it - 1) / it * it }.filter { it > amount }.distinct().sorted()
}

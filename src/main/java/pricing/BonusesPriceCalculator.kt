package pricing

import android.content.Context
import entities.Cart

/** What is still missing to the minimum order sum, and how far the cart got (0..1). */
data class MinimumAmount(val remaining: Float, val progress: Float)

/** The minimum order sums a delivery asks for, and how far a cart is from them. */
class BonusesPriceCalculator {

    class Rule(val minimumAmount: Float)

    fun getMinimumAmountRules(cart: Cart): List<Rule> = listOfNotNull(cart.minimumAmount.takeIf { it > 0 }?.let(::Rule))

    /** The lowest rule the [totalAmount] has not reached yet. */
    fun findRule(rules: List<Rule>, totalAmount: Float): Rule? =
        rules.filter { it.minimumAmount > totalAmount }.minByOrNull { it.minimumAmount }

    fun getMinimumAmount(context: Context, rule: Rule?, totalAmount: Float): MinimumAmount =
        if (rule == null) MinimumAmount(0f, 1f) else MinimumAmount(rule.minimumAmount - totalAmount, totalAmount / rule.minimumAmount)
}

/*
 * Works out how far a cart total is from the nearest minimum order amount it has not yet reached.
 */
package pricing

import android.content.Context
import entities.Cart

data class MinimumAmount(val remaining: Float, val progress: Float)

class BonusesPriceCalculator {

    class Rule(val minimumAmount: Float)

    fun getMinimumAmountRules(cart: Cart): List<Rule> = listOfNotNull(cart.minimumAmount.takeIf { it > 0 }?.let(::Rule))

    fun findRule(rules: List<Rule>, totalAmount: Float): Rule? =
        rules.filter { it.minimumAmount > totalAmount }.minByOrNull { it.minimumAmount }

    /**
     * With no rule, nothing remains and progress is full; e.g. minimum 1000 and total 250 give
     * remaining 750 and progress 0.25.
     */
    fun getMinimumAmount(context: Context, rule: Rule?, totalAmount: Float): MinimumAmount =
        if (rule == null) MinimumAmount(0f, 1f) else MinimumAmount(rule.minimumAmount - totalAmount, totalAmount / rule.minimumAmount)
}

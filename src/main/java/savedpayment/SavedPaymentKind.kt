/*
 * Lists the two kinds of saved payment method: a card and SBP.
 */
package savedpayment

enum class SavedPaymentKind { SAVED_CARD, SAVED_SBP }

/*
 * Card kinds; bonus card is the only one.
 */
package cards

enum class CardType { BONUS_CARD }

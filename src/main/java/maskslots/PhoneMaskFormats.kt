/*
 * Phone number pattern in which each '_' is a digit slot.
 */
package maskslots

object PhoneMaskFormats {
    const val PHONE_NUMBER = "+7 (___) ___-__-__"
}

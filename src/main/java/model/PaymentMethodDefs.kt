/*
 * Payment method kind paired with an optional title.
 */
package model

data class PaymentMethodDefs(val kind: PaymentMethodKind, val title: String?) {

    enum class PaymentMethodKind(val value: Int) {
        UNDEFINED(0), CASH(1), CARD_ONLINE(2), SBP(3), CASHLESS(4), GOOGLE_PAY(5), NEW_CARD(6);

        companion object {
            /**
             * A null or unknown code yields null; for example, 3 gives SBP and 0 gives UNDEFINED.
             */
            fun fromCode(code: Int?) = entries.firstOrNull { it.value == code }
        }
    }
}

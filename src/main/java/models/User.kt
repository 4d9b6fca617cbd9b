/*
 * User profile with nested birthday, saved pay card and bonus card types. Only name and phone must
 * be passed; the other fields default to null or empty, and a pay card's brand defaults to an
 * empty string.
 */
package models

data class User(
    val name: String?,
    val phone: String,
    val surname: String? = null,
    val payCards: List<PayCard> = emptyList(),
    val referral: String? = null,
    val bonusCard: BonusCard? = null,
    val email: String? = null,
    val sex: Int? = null,
    val birthday: Birthday? = null,
    val agreementAccepted: Boolean? = null,
    val consentGiven: Boolean? = null
) {
    data class Birthday(val date: Long?, val canEdit: Boolean?)

    data class PayCard(val id: String, val number: String, val brand: String = "")

    data class BonusCard(
        val balance: String?, val cashbackPercentage: Double?, val number: String?, val holderName: String?, val status: Int,
        val spentSum: Float, val toReachNextStatus: Float, val codeUrl: String?, val history: List<Accrual>
    ) {
        data class Accrual(val amount: Int, val number: String)
    }
}

package models

data class User(
    val name: String?,
    val phone: String,
    val payCards: List<PayCard> = emptyList(),
    val referral: String? = null,
    val bonusCard: BonusCard? = null
) {
    data class PayCard(val id: String, val number: String, val brand: String = "")

    data class BonusCard(val balance: String?, val cashbackPercentage: Double?)
}

package model

/** A bank of the Faster Payments System (SBP): its app's [packageName] and the link that opens the payment in it. */
data class PaymentMember(val bankName: String, val packageName: String?, val url: String?)

/*
 * Bank entry with an optional package name and an optional URL.
 */
package model

data class PaymentMember(val bankName: String, val packageName: String?, val url: String?)

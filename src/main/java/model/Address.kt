package model

import java.io.Serializable

/** The address an order goes to, with what the courier needs to know. */
data class Address(
    val title: String?,
    val subtitle: String?,
    val isPrivateHouse: Boolean = false,
    val flat: String? = null,
    val intercom: String? = null,
    val entrance: String? = null,
    val floor: String? = null,
    val comment: String? = null
) : Serializable

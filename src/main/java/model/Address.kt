package model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Address(
    @SerializedName("title", alternate = ["shortAddress"]) val title: String?,
    val subtitle: String?,
    val isPrivateHouse: Boolean = false,
    val flat: String? = null,
    val intercom: String? = null,
    val entrance: String? = null,
    val floor: String? = null,
    val comment: String? = null,
    val id: Int = 0,
    val name: String? = null
) : Serializable {
    val address get() = title
}

/*
 * Lets data classes be Parcelable by writing each one into the parcel as a single Serializable.
 */
package models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import savedpayment.SavedPaymentKind

data class PaymentType(val code: Int?, val title: String, val savedKind: SavedPaymentKind? = null, val cardId: String? = null) : SerialParcelable() {
    companion object CREATOR : Parcelable.Creator<PaymentType> by SerialParcelable.Creator({ arrayOfNulls(it) })
}

abstract class SerialParcelable : Parcelable, Serializable {
    /**
     * Every property must be Serializable, or the write fails at runtime.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(this)
    override fun describeContents() = 0

    class Creator<T>(private val newArray: (Int) -> Array<T?>) : Parcelable.Creator<T> {
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as T
        /**
         * A generic array cannot be created for an erased T, so each CREATOR passes arrayOfNulls
         * from its concrete type.
         */
        override fun newArray(size: Int) = newArray.invoke(size)
    }
}

data class PaymentItem(val type: PaymentType, val isSelected: Boolean)

data class PaymentCard(val cryptogram: String, val maskedNumber: String) : SerialParcelable() {
    companion object CREATOR : Parcelable.Creator<PaymentCard> by SerialParcelable.Creator({ arrayOfNulls(it) })
}

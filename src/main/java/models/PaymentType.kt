package models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable
import savedpayment.SavedPaymentKind

/** A way to pay ([code]: a PaymentMethodDefs.PaymentMethodKind value), or a saved one ([savedKind], [cardId]). */
data class PaymentType(val code: Int?, val title: String, val savedKind: SavedPaymentKind? = null, val cardId: String? = null) : Parcelable, Serializable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(this)
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PaymentType> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as PaymentType
        override fun newArray(size: Int) = arrayOfNulls<PaymentType>(size)
    }
}

/** A payment method in the picker. */
data class PaymentItem(val type: PaymentType, val isSelected: Boolean)

/** A new card to pay with: its [cryptogram] (the card's data encrypted with the gateway's key) and its masked number. */
data class PaymentCard(val cryptogram: String, val maskedNumber: String) : Parcelable, Serializable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(this)
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<PaymentCard> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as PaymentCard
        override fun newArray(size: Int) = arrayOfNulls<PaymentCard>(size)
    }
}

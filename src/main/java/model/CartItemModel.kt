package model

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** A dish of the cart, handed to a dialog. */
data class CartItemModel(val productId: Int, val name: String) : Parcelable, Serializable {
    override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(this)
    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CartItemModel> {
        @Suppress("DEPRECATION")
        override fun createFromParcel(parcel: Parcel) = parcel.readSerializable() as CartItemModel
        override fun newArray(size: Int) = arrayOfNulls<CartItemModel>(size)
    }
}

package model

import android.os.Parcelable
import models.SerialParcelable

/** A dish of the cart, handed to a dialog. */
data class CartItemModel(val productId: Int, val name: String) : SerialParcelable() {
    companion object CREATOR : Parcelable.Creator<CartItemModel> by SerialParcelable.Creator({ arrayOfNulls(it) })
}

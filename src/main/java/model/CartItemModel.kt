/*
 * Minimal cart line, parcelled whole through SerialParcelable's Java serialization.
 */
package model

import android.os.Parcelable
import models.SerialParcelable

data class CartItemModel(val productId: Int, val name: String) : SerialParcelable() {
    companion object CREATOR : Parcelable.Creator<CartItemModel> by SerialParcelable.Creator({ arrayOfNulls(it) })
}

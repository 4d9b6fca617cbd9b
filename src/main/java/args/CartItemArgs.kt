/*
 * Hand-written Parcelable arguments for a cart item: id first, then modifiers and selected combo
 * modifiers as serialized ArrayLists, then four flags packed into one boolean array.
 * createFromParcel must read in that same order and map flag positions back to the constructor, or
 * fields shift.
 */
package args

import android.os.Parcel
import android.os.Parcelable
import catalog.CartModifierItem

data class CartItemArgs(
    val id: Int,
    val modifiers: List<CartModifierItem>?,
    val isMutableItem: Boolean = true,
    val selectedComboModifiers: List<Int>? = null,
    val isCombo: Boolean = false,
    val isConfirmed: Boolean = false,
    val isRecommendedProduct: Boolean = false
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        // Lists are wrapped in ArrayList because the List interface itself is not Serializable; a
        // null list stays null.
        parcel.writeSerializable(modifiers?.let(::ArrayList))
        parcel.writeSerializable(selectedComboModifiers?.let(::ArrayList))
        // Flag order is isMutableItem, isCombo, isConfirmed, isRecommendedProduct, which
        // flags[0..3] rely on when reading back.
        parcel.writeBooleanArray(booleanArrayOf(isMutableItem, isCombo, isConfirmed, isRecommendedProduct))
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CartItemArgs> {
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun createFromParcel(parcel: Parcel): CartItemArgs {
            val id = parcel.readInt()
            val modifiers = parcel.readSerializable() as List<CartModifierItem>?
            val selected = parcel.readSerializable() as List<Int>?
            val flags = BooleanArray(4).also(parcel::readBooleanArray)
            return CartItemArgs(id, modifiers, flags[0], selected, flags[1], flags[2], flags[3])
        }

        override fun newArray(size: Int) = arrayOfNulls<CartItemArgs>(size)
    }
}

class RatingInfo(val rating: Float, val reviewsCount: Int, val scores: List<Int>)

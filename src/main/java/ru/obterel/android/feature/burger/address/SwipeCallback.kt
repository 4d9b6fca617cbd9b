/*
 * Swipe handler for the saved-addresses list that disables dragging and deletes an address when it
 * is swiped left or right, by asking the fragment's presenter.
 */
package ru.obterel.android.feature.burger.address

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SwipeCallback(private val fragment: SavedAddressesRedesignFragment, context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    override fun onMove(view: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    /**
     * The holder's adapter is cast to AddressesAdapter, so this callback only works on a list
     * backed by that adapter.
     */
    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) =
        fragment.presenter.delete((holder.bindingAdapter as AddressesAdapter).item(holder.bindingAdapterPosition).id)
}

/*
 * Abstract swipe callback that allows only left swipes and never reports a move; subclasses must
 * implement onSwiped to act on the swipe.
 */
package ru.obterel.android.feature.cart.delivery

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
}

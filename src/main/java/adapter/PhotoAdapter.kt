/*
 * Backs a RecyclerView of item_card_photo rows with a list of photo strings. setPhotos stores a
 * copy, so later changes to the caller's list are not shown, and redraws every row.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.Holder>() {

    private var photos = emptyList<String>()

    fun setPhotos(photos: List<String>) {
        this.photos = photos.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = photos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_card_photo, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The only thing bound is the string as the row's accessibility description.
        holder.itemView.contentDescription = photos[position]
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}

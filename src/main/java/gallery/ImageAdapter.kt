/*
 * Shows a list of image URLs as full-size ImageViews built in code, with no layout file. Binding
 * hands each URL and view to the shared ImageCache, which tags the view so that a recycled row
 * only receives the image for its current URL.
 */
package gallery

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import imaging.ImageCache

class ImageAdapter(private val urls: MutableList<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = urls.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(ImageView(parent.context).apply { layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = ImageCache.getInstance().load(urls[position], holder.itemView as ImageView)
}

/*
 * Keeps decoded bitmaps in one process-wide in-memory map keyed by URL, fills ImageViews from it
 * and downloads on a miss.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import io.reactivex.rxjava3.core.Single
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import schedulers.io

class ImageCache private constructor() {

    private val images = ConcurrentHashMap<String, Bitmap>()

    /**
     * The view is tagged first and then shown the cached value, or null, which clears a recycled
     * view's old image. A late download therefore lands only if the view still carries this URL.
     */
    fun load(url: String, view: ImageView) {
        view.tag = url
        view.setImageBitmap(images[url])
        // The error handler is empty, so a failed download caches nothing and the view stays
        // cleared.
        if (images[url] == null) Single.fromCallable { URL(url).openStream().use(BitmapFactory::decodeStream) }.io().subscribe({ images[url] = it; if (view.tag == url) view.setImageBitmap(it) }, {})
    }

    fun clear() = images.clear()

    companion object {
        private val instance = ImageCache()
        fun getInstance() = instance
    }
}

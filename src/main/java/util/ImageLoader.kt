/*
 * Loads an image URL into an image view with Glide and calls the success or error callback from
 * the request listener.
 */
package util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

object ImageLoader {
    fun load(view: ImageView, url: String?, onSuccess: () -> Unit, onError: () -> Unit) {
        Glide.with(view).load(url).listener(object : RequestListener<Drawable> {
            // Returning false lets Glide still handle the outcome itself, setting the drawable or
            // any error placeholder on the view after the callback runs.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean) = false.also { onError() }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) =
                false.also { onSuccess() }
        }).into(view)
    }
}

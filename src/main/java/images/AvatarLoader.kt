/*
 * Loads an avatar through the shared ImageCache; a null URL leaves the view unchanged.
 */
package images

import android.widget.ImageView
import imaging.ImageCache

object AvatarLoader {
    fun loadAvatar(view: ImageView, url: String?) {
        if (url != null) ImageCache.getInstance().load(url, view)
    }
}

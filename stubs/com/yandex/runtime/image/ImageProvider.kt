// Stand-in for Yandex MapKit (a map renderer, not served by any registry): an image given by a resource id.
package com.yandex.runtime.image

import android.content.Context

class ImageProvider private constructor(val resourceId: Int) {
    companion object {
        @JvmStatic
        fun fromResource(context: Context, resourceId: Int): ImageProvider = ImageProvider(resourceId)
    }
}

// Stand-in for Yandex MapKit (a map renderer, not served by any registry): map objects, placemarks and tap listeners.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point
import com.yandex.runtime.image.ImageProvider

fun interface MapObjectTapListener {
    fun onMapObjectTap(mapObject: MapObject, point: Point): Boolean
}

open class MapObject {
    var userData: Any? = null
    var isVisible = true
    private val tapListeners = LinkedHashSet<MapObjectTapListener>()

    /**
     * Keeps a strong reference, whereas MapKit holds tap listeners weakly, so a listener with no
     * other owner still fires here.
     */
    fun addTapListener(listener: MapObjectTapListener) {
        tapListeners.add(listener)
    }

    fun tap(point: Point): Boolean = tapListeners.toList().any { it.onMapObjectTap(this, point) }
}

class PlacemarkMapObject(val geometry: Point) : MapObject() {
    private var image: ImageProvider? = null
    val icon: ImageProvider?
        get() = image

    fun setIcon(image: ImageProvider) {
        this.image = image
    }
}

class MapObjectCollection : MapObject() {
    private val items = ArrayList<PlacemarkMapObject>()
    val placemarks: List<PlacemarkMapObject>
        get() = items.toList()

    fun addPlacemark(point: Point): PlacemarkMapObject = PlacemarkMapObject(point).also { items.add(it) }

    fun remove(mapObject: MapObject) {
        items.remove(mapObject)
    }

    fun clear() {
        items.clear()
    }
}

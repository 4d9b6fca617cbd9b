// Stand-in for Yandex MapKit (a map renderer, not served by any registry): the map model (camera, flags, objects, listeners).
package com.yandex.mapkit.map

import com.yandex.mapkit.Animation
import com.yandex.mapkit.geometry.Point

class Map {
    var cameraPosition = CameraPosition(Point(55.751244, 37.618423), 10f, 0f, 0f)
        private set
    var isRotateGesturesEnabled = true
    var isNightModeEnabled = false
    val mapObjects = MapObjectCollection()
    private val cameraListeners = LinkedHashSet<CameraListener>()

    fun addCameraListener(l: CameraListener) {
        cameraListeners.add(l)
    }

    fun removeCameraListener(l: CameraListener) {
        cameraListeners.remove(l)
    }

    fun move(position: CameraPosition) {
        move(position, Animation(Animation.Type.LINEAR, 0f), null)
    }

    /**
     * Applies the position at once and calls back synchronously, ignoring the animation, where
     * MapKit animates and reports completion later.
     */
    fun move(position: CameraPosition, animation: Animation, callback: CameraCallback?) {
        update(position, CameraUpdateReason.APPLICATION, true)
        callback?.onMoveFinished(true)
    }

    fun moveByGesture(position: CameraPosition, finished: Boolean) {
        update(position, CameraUpdateReason.GESTURES, finished)
    }

    private fun update(position: CameraPosition, reason: CameraUpdateReason, finished: Boolean) {
        cameraPosition = position
        for (l in cameraListeners.toList()) l.onCameraPositionChanged(this, position, reason, finished)
    }

    fun interface CameraCallback {
        fun onMoveFinished(completed: Boolean)
    }
}

// Stand-in for Yandex MapKit (a map renderer, not served by any registry): camera position, update reason and listener.
package com.yandex.mapkit.map

import com.yandex.mapkit.geometry.Point

class CameraPosition(val target: Point, val zoom: Float, val azimuth: Float, val tilt: Float)

enum class CameraUpdateReason { GESTURES, APPLICATION }

fun interface CameraListener {
    fun onCameraPositionChanged(
        map: Map,
        cameraPosition: CameraPosition,
        cameraUpdateReason: CameraUpdateReason,
        finished: Boolean
    )
}

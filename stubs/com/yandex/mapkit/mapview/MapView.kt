// Stand-in for Yandex MapKit (a map renderer, not served by any registry): a plain view that turns touches into drags and taps.
package com.yandex.mapkit.mapview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.PlacemarkMapObject
import kotlin.math.hypot
import kotlin.math.pow

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = Map()
    private var started = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        // This stub only fills a grey background and turns touches into camera moves and placemark
        // taps itself, whereas the MapKit view renders map tiles.
        setBackgroundColor(Color.rgb(0xE8, 0xE8, 0xE8))
    }

    fun onStart() {
        started = true
    }

    fun onStop() {
        started = false
    }

    private fun degreesPerPixel(): Double = 360.0 / (256.0 * 2.0.pow(map.cameraPosition.zoom.toDouble()))

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                downX = event.x
                downY = event.y
                lastX = downX
                lastY = downY
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && hypot(event.x - downX, event.y - downY) > 8f) dragging = true
                if (dragging) {
                    val dpp = degreesPerPixel()
                    val c = map.cameraPosition
                    val target = Point(
                        c.target.latitude + (event.y - lastY) * dpp,
                        c.target.longitude - (event.x - lastX) * dpp
                    )
                    lastX = event.x
                    lastY = event.y
                    map.moveByGesture(CameraPosition(target, c.zoom, c.azimuth, c.tilt), false)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    dragging = false
                    map.moveByGesture(map.cameraPosition, true)
                } else {
                    tapAt(event.x, event.y)
                }
            }
            MotionEvent.ACTION_CANCEL -> if (dragging) {
                dragging = false
                map.moveByGesture(map.cameraPosition, true)
            }
        }
        return true
    }

    private fun tapAt(x: Float, y: Float) {
        val dpp = degreesPerPixel()
        val target = map.cameraPosition.target
        var nearest: PlacemarkMapObject? = null
        var best = 48.0
        for (p in map.mapObjects.placemarks.filter { it.isVisible }) {
            val px = width / 2.0 + (p.geometry.longitude - target.longitude) / dpp
            val py = height / 2.0 - (p.geometry.latitude - target.latitude) / dpp
            val d = hypot(px - x, py - y)
            if (d <= best) {
                best = d
                nearest = p
            }
        }
        nearest?.let { it.tap(it.geometry) }
    }
}

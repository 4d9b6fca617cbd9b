// Stand-in for Yandex MapKit (a map renderer, not served by any registry): MapKit entry point with a started flag.
package com.yandex.mapkit

import android.content.Context

object MapKitFactory {
    private val instance = MapKit()

    /**
     * Does nothing in this stub, unlike MapKit, where initialize sets up the library.
     */
    @JvmStatic
    fun initialize(context: Context) {
    }

    @JvmStatic
    fun getInstance(): MapKit = instance
}

class MapKit {
    var isStarted = false
        private set

    fun onStart() {
        isStarted = true
    }

    fun onStop() {
        isStarted = false
    }
}

// Stand-in for Yandex MapKit (a map renderer, not served by any registry): a geographic point.
package com.yandex.mapkit.geometry

data class Point(val latitude: Double, val longitude: Double)

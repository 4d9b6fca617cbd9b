// Stand-in for Yandex MapKit (a map renderer, not served by any registry): camera animation description.
package com.yandex.mapkit

class Animation(val type: Type, val duration: Float) {
    enum class Type { SMOOTH, LINEAR }
}

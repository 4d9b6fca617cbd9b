package order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.mapview.MapView
import di.component as findComponent
import moxy.MvpAppCompatFragment

abstract class BaseMapFragment : MvpAppCompatFragment() {

    var mapView: MapView? = null
    var googleMap: GoogleMap? = null

    abstract fun getLayoutResId(): Int?

    abstract fun close()

    open fun setupToolbar() = Unit

    fun <C> component(type: Class<C>): C = findComponent(type)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutResId()?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
        MapKitFactory.getInstance().onStart()
    }

    override fun onStop() {
        mapView?.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    fun showCourierPosition(latitude: Double, longitude: Double) {
        mapView?.map?.let { map ->
            map.mapObjects.clear()
            map.mapObjects.addPlacemark(Point(latitude, longitude))
            map.move(CameraPosition(Point(latitude, longitude), 15f, 0f, 0f))
        }
        googleMap?.let { map ->
            map.clear()
            map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)))
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 15f))
        }
    }
}

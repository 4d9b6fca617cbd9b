/*
 * Shows where the courier for one order is on either a Yandex MapKit map or a Google map, chosen
 * by a boolean argument that defaults to Yandex. newInstance stores the map choice and order
 * number as arguments, and onCreate injects dependencies, hands the order number to the presenter
 * and initializes MapKit. onViewCreated builds the chosen map inside map_container and requests
 * the courier position once that map can be used. onResume and onPause start and stop the
 * presenter's updates, while the view callbacks switch the progress bar and the toolbar title.
 */
package ru.obterel.android.feature.courier

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import base.viewBinding
import order.CourierPositionView
import order.BaseMapFragment
import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.mapview.MapView
import insets.applyInsets
import insets.paddingTop
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import databinding.FragmentCourierPositionBinding
import di.OrderComponent as CourierPositionComponent
import com.github.terrakok.cicerone.Router
import ru.obterel.android.R

class CourierPositionFragment : BaseMapFragment(), CourierPositionView, OnMapReadyCallback {

    @Inject
    @InjectPresenter
    lateinit var presenter: CourierPositionPresenter
    @Inject
    lateinit var globalRouter: Router
    @Inject
    lateinit var router: Router

    private val binding: FragmentCourierPositionBinding by viewBinding(FragmentCourierPositionBinding::bind)

    //region ProvidePresenter
    @ProvidePresenter
    fun createPresenter(): CourierPositionPresenter {
        return presenter
    }
    //endregion ProvidePresenter

    override fun setProgressVisible(isShow: Boolean) {
        binding.progressLayout.progressBar.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    override fun setDeliveryType(deliveryType: String?) {
        // Any value other than "delivery", including null, shows the pickup title.
        binding.toolbarTitle.setTitleText(getString(if ("delivery" == deliveryType) R.string.order_delivery else R.string.order_pickup))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so that presenter is already set if createPresenter
        // is called during super.onCreate.
        component(CourierPositionComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        // The key must match the one written in newInstance; if it is absent, getString returns
        // null and null is passed on.
        presenter.setOrderNumber(requireArguments().getString("ru.goulash.losossir.ARG_ORDER_NUMBER"))
        MapKitFactory.initialize(requireActivity())
    }

    override fun onPause() {
        super.onPause()
        presenter.stopUpdates()
    }

    override fun onResume() {
        super.onResume()
        presenter.startUpdates()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this argument the fragment falls back to the Yandex map.
        val isYandexMap = requireArguments().getBoolean("ru.goulash.losossir.ARG_MAP_TYPE", true)
        setupMapView(isYandexMap)
        binding.toolbarTitle.setOnClickListener { onCloseClicked(it) }
        // The spinner stays visible until setProgressVisible(false) is called.
        binding.progressLayout.progressBar.visibility = View.VISIBLE
    }

    private fun refreshPosition() {
        presenter.loadCourierPosition()
    }

    private fun onCloseClicked(view: View) {
        // The null-safe call skips hiding when mapView holds no view.
        mapView?.visibility = View.GONE
        close()
    }

    private fun setupMapView(isYandexMap: Boolean) {
        if (isYandexMap) {
            mapView = MapView(requireContext())
            val container = requireView().requireViewById<FrameLayout>(R.id.map_container)
            container.addView(mapView)
            // mapView is a nullable inherited property, so it is asserted non-null right after
            // being assigned.
            mapView!!.map.isRotateGesturesEnabled = false
            // The Yandex view is usable at once, so loading starts here; the Google path waits for
            // onMapReady.
            refreshPosition()
        } else {
            val mapFragment = SupportMapFragment()
            childFragmentManager.beginTransaction().add(R.id.map_container, mapFragment).commit()
            // Google calls onMapReady on this fragment once the map is ready.
            mapFragment.getMapAsync(this)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // Country-wide initial camera position
        val center = CameraUpdateFactory.newLatLngZoom(LatLng(62.74385609379468, 89.73091140389441), 3f)
        googleMap.moveCamera(center)

        val googleControlSettings = googleMap.uiSettings
        googleControlSettings.setRotateGesturesEnabled(false)
        googleControlSettings.setMapToolbarEnabled(false)
        googleControlSettings.setMyLocationButtonEnabled(false)

        // Loading starts only after the camera and controls are set.
        presenter.loadCourierPosition()
    }

    override fun getLayoutResId(): Int? {
        return R.layout.fragment_courier_position
    }

    override fun setupToolbar() {
        super.setupToolbar()
        val toolbar = binding.toolbarTitle
        toolbar.applyInsets { paddingTop() }
    }

    override fun close() {
        // Leaving goes through router, not globalRouter.
        router.exit()
    }

    companion object {

        /**
         * The argument keys here must match those read in onCreate and onViewCreated.
         */
        fun newInstance(isUseYandexMap: Boolean, orderNumber: String): CourierPositionFragment {
            val fragment = CourierPositionFragment()
            val bundle = Bundle()
            bundle.putBoolean("ru.goulash.losossir.ARG_MAP_TYPE", isUseYandexMap)
            bundle.putString("ru.goulash.losossir.ARG_ORDER_NUMBER", orderNumber)
            fragment.arguments = bundle
            return fragment
        }
    }
}

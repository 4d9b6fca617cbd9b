package ru.obterel.android.feature.courier

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import base.viewBinding
import order.CourierPositionView
import order.DepartmentsMapView
import com.google.android.gms.maps.model.LatLng
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.mapview.MapView
import insets.applyInsets
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import r2.b_2
import r2.c_2
import r2.e_2
import r2.h_2
import databinding.FragmentCourierPositionBinding
import di.CourierPositionComponent
import navigation.Router
import ru.obterel.android.R

class CourierPositionFragment : DepartmentsMapView(), CourierPositionView, e_2 {

    @InjectPresenter
    lateinit var presenter: CourierPositionPresenter
    @Inject
    lateinit var globalRouter: Router
    @Inject
    lateinit var router: Router

    private val binding: FragmentCourierPositionBinding by viewBinding(this, CourierPositionBinder)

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
        binding.toolbarTitle.setTitleText(getString(if ("delivery" == deliveryType) R.string.order_delivery else R.string.order_pickup))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        component(CourierPositionComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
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
        val flag = requireArguments().getBoolean("ru.goulash.losossir.ARG_MAP_TYPE", true)
        setupMapView(flag)
        binding.toolbarTitle.setOnClickListener { onCloseClicked(it) }
        binding.progressLayout.progressBar.visibility = View.VISIBLE
    }

    private fun refreshPosition() {
        presenter.loadCourierPosition()
    }

    private fun onCloseClicked(view: View) {
        mapView?.visibility = View.GONE
        close()
    }

    private fun setupMapView(isYandexMap: Boolean) {
        if (isYandexMap) {
            mapView = MapView(requireContext())
            val container = requireActivity().findViewById<FrameLayout>(R.id.map_container)
            container.addView(mapView)
            mapView!!.map.setRotateGesturesEnabled(false)
            refreshPosition()
        } else {
            val mapFragment = h_2()
            childFragmentManager.p().b(R.id.map_container, mapFragment).j()
            mapFragment.m4(this)
        }
    }

    @SuppressLint("MissingPermission")
    override fun V(googleMap: c_2) {
        this.googleMap = googleMap
        // Country-wide initial camera position
        val center = b_2.a(LatLng(62.74385609379468, 89.73091140389441), 3f)
        googleMap.b(center)

        val googleControlSettings = googleMap.a()
        googleControlSettings.b(false)
        googleControlSettings.c(false)
        googleControlSettings.a(false)

        presenter.loadCourierPosition()
    }

    override fun getLayoutResId(): Int? {
        return R.layout.fragment_courier_position
    }

    override fun setupToolbar() {
        super.setupToolbar()
        val toolbar = binding.toolbarTitle
        toolbar.applyInsets(CourierToolbarStyle)
    }

    override fun close() {
        router.exit()
    }

    companion object {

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

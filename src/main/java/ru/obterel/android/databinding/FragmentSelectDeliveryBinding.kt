package ru.obterel.android.databinding

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.chip.ChipGroup
import com.yandex.mapkit.mapview.MapView
import ru.obterel.android.R
import ru.obterel.android.view.component.MapBubbleView
import ru.obterel.android.view.component.design_system.GoulashButton

class FragmentSelectDeliveryBinding private constructor(val root: View) {
    val mapView: MapView = root.requireViewById(R.id.mapView)
    val bubble: MapBubbleView = root.requireViewById(R.id.bubble)
    val btnBack: ImageView = root.requireViewById(R.id.btnBack)
    val btnCurrentCity: TextView = root.requireViewById(R.id.btnCurrentCity)
    val rgDeliveryTypes: RadioGroup = root.requireViewById(R.id.rgDeliveryTypes)
    val hsvUserAddresses: HorizontalScrollView = root.requireViewById(R.id.hsvUserAddresses)
    val cgUserAddresses: ChipGroup = root.requireViewById(R.id.cgUserAddresses)
    val btnCurrentLocation: ImageView = root.requireViewById(R.id.btnCurrentLocation)
    val layoutSearch: LayoutSearchBinding = LayoutSearchBinding.bind(root.requireViewById(R.id.layoutSearch))
    val tvAddress: TextView = root.requireViewById(R.id.tvAddress)
    val tvAddressDetails: TextView = root.requireViewById(R.id.tvAddressDetails)
    val layoutShimmer: ShimmerFrameLayout = root.requireViewById(R.id.layoutShimmer)
    val btnDeliveryTerms: TextView = root.requireViewById(R.id.btnDeliveryTerms)
    val addressButton: GoulashButton = root.requireViewById(R.id.addressButton)

    companion object {
        fun bind(view: View) = FragmentSelectDeliveryBinding(view)
    }
}

/*
 * Lets the user choose a delivery address or a pickup department on a map, and serves as the Moxy
 * view for SelectAddressOnMapPresenter. The presenter drives the screen through the
 * SelectAddressView callbacks: delivery types, address chips or department markers, the current
 * address, loading states and navigation. The fragment sends user actions back to the presenter:
 * map gestures, marker taps, chip and radio clicks, and dialog results. In delivery mode a camera
 * listener reports the map centre after gestures; in pickup mode that listener is removed and
 * department markers are drawn instead. Location permission goes through a launcher registered in
 * onCreate, and either coarse or fine access is enough.
 */
package ru.obterel.android.feature.address.screen.map

import addresses.Address
import addressview.SelectAddressView
import analytics.AnalyticsAction
import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import chips.AddressChip
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.MapObjectTapListener
import delivery.DeliveryOption
import delivery.PriceTime
import deliveryterms.DeliveryTerm
import deliveryterms.DeliveryTermsBuilder
import deliveryterms.DeliveryTermsDialog
import dev.chrisbanes.insetter.applyInsetter
import injection.AddressComponent
import di.AppComponent
import di.CheckoutComponent
import extensions.dp
import extensions.isNightMode
import javax.inject.Inject
import location.LocationPoint
import location.LocationUtils
import locationdenial.LocationDenialDialog
import mapmarkers.MapMarkers
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import base.BaseScreenFragment as BaseMvpFragment
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentSelectDeliveryBinding
import ru.obterel.android.feature.address.screen.city.SelectCityDialog
import ru.obterel.android.feature.address.screen.search.SelectDeliverySearchDialog
import stoplist.StopListNewDialog
import timeformat.DeliveryTimeFormatter
import com.github.terrakok.cicerone.Router
import di.ActivityComponent
import javax.inject.Named
import base.viewBinding

class SelectAddressOnMapFragment : BaseMvpFragment(), SelectAddressView {

    private val binding by viewBinding(FragmentSelectDeliveryBinding::bind)

    /**
     * The presenter is field-injected and also handed to Moxy through providePresenter, so it
     * exists only after the injection in onCreate has run.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: SelectAddressOnMapPresenter

    @ProvidePresenter
    fun providePresenter(): SelectAddressOnMapPresenter {
        // The current permission state is pushed into the presenter before Moxy receives it, so
        // the presenter knows from the start whether it can ask for the device location.
        presenter.setLocationPermissionGranted(hasLocationPermission())
        return presenter
    }

    /**
     * The GLOBAL router replaces the whole stack with the main screen in closeScreen, while the
     * unnamed router below just steps back.
     */
    @Inject
    @field:Named(ActivityComponent.GLOBAL)
    lateinit var appRouter: Router

    @Inject
    lateinit var router: Router

    /**
     * Kept as a single lazy instance so that removeCameraListener in selectDeliveryType removes
     * the same object that initMap and selectDeliveryType added.
     */
    private val cameraListener by lazy {
        CameraListener { map, cameraPosition, cameraUpdateReason, updatePoint ->
            if (view != null && requireView().isAttachedToWindow && cameraUpdateReason == CameraUpdateReason.GESTURES) {
                binding.bubble.showMoving()
                presenter.onMapMoved()
                // The confirm button stays disabled from the first gesture until showAddress
                // enables it again for the new address.
                binding.addressButton.isEnabled = false
                // While updatePoint is false, only the moving state is shown; the map target's
                // coordinates go to the presenter only once updatePoint is true.
                if (updatePoint) {
                    presenter.onCameraPositionChanged(
                        cameraPosition.target.latitude,
                        cameraPosition.target.longitude
                    )
                }
            }
        }
    }

    /**
     * Returns true, meaning the tap is handled, only for map objects whose userData is a
     * Department; for any other object it returns false so the tap is not consumed.
     */
    private val tapListener by lazy {
        MapObjectTapListener { mapObject, _ ->
            val department = mapObject.userData as? Address.Department
            if (department != null) {
                // The tapped marker is highlighted before the presenter is told about the
                // selection.
                mapMarkers.showMarker(requireContext(), department.id)
                presenter.selectAddress(department, true)
                true
            } else {
                false
            }
        }
    }

    /**
     * Lazy because requireContext needs the fragment to be attached when the markers are first
     * used.
     */
    private val mapMarkers by lazy { MapMarkers(requireContext()) }

    /**
     * Null until onCreate registers it; requestLocationPermission uses a safe call, so an earlier
     * request does nothing.
     */
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    override fun showMessageRes(message: Int) {
        this.showMessage(getString(message))
    }

    /**
     * The result listener is registered before the dialog is shown, with this fragment as
     * lifecycle owner, so the listener is dropped when the fragment is destroyed.
     */
    override fun showCitySelection(cityId: Int?) {
        childFragmentManager
            .apply {
                // Bundle.getInt returns 0 when the key is absent, so a result without a city id
                // reaches the presenter as 0.
                setFragmentResultListener("ru.goulash.losossir.request.CITY_ID", this@SelectAddressOnMapFragment) { _, bundle ->
                    presenter.onCitySelected(bundle.getInt("ru.goulash.losossir.bundle.CITY_ID"))
                }
            }
            .also {
                SelectCityDialog
                    .newInstance(cityId)
                    .show(it, "SelectCityDialog")
            }
    }

    /**
     * Rebuilds the radio group. The old listener is detached first, so clearCheck and
     * removeAllViews cannot report a selection. The new checked listener is attached only after
     * every button is added, and it maps the checked view's tag back to a DeliveryType for the
     * presenter.
     */
    override fun showDeliveryTypes(deliveryTypes: List<DeliveryOption.DeliveryType>) {
        binding.rgDeliveryTypes
            .apply {
                clearCheck()
                removeAllViews()
                setOnCheckedChangeListener(null)
            }
            .also { radioGroup ->
                deliveryTypes.forEachIndexed { index, type ->
                    createRadioButton(index, deliveryTypes.size)
                        .apply {
                            text = deliveryTypeTitle(type)
                            // Ids equal list positions (0 to n-1), which is what lets
                            // selectDeliveryType call check with a child index.
                            id = index
                            // The tag holds the type itself, so the checked listener never has to
                            // look it up by position.
                            tag = type
                            setOnClickListener {
                                // A click only records analytics; the presenter learns about the
                                // selection from the checked listener.
                                analytics.track(AnalyticsAction.DELIVERY_TYPE)
                            }
                        }
                        .also { radioButton ->
                            radioGroup.addView(radioButton)
                        }
                }
            }
            .setOnCheckedChangeListener { group, checkedId ->
                group.findViewById<View>(checkedId)?.tag?.let { tag ->
                    (tag as? DeliveryOption.DeliveryType)?.let { deliveryType ->
                        presenter.onDeliveryTypeSelected(deliveryType)
                    }
                }
            }
    }

    override fun showAddresses(deliveryType: DeliveryOption.DeliveryType, addresses: List<Address>) {
        // DELIVERY shows the saved user chips; every other type is treated as pickup and shows
        // department markers.
        if (deliveryType == DeliveryOption.DeliveryType.DELIVERY) {
            showUserAddresses(addresses.filterIsInstance<Address.User.Chip>())
        } else {
            showDepartments(addresses.filterIsInstance<Address.Department>())
        }
    }

    override fun selectDeliveryType(current: DeliveryOption.DeliveryType) {
        binding.rgDeliveryTypes.run {
            // Only an empty group is checked programmatically, so a user's earlier choice is never
            // overridden. Because the listener is already attached, check(index) also calls
            // presenter.onDeliveryTypeSelected.
            if (checkedRadioButtonId == -1) {
                children.forEachIndexed { index, child ->
                    val tag = child.tag
                    if (tag is DeliveryOption.DeliveryType && tag == current) {
                        check(index)
                    }
                }
            }
        }
        // The bubble and the chip row belong only to delivery mode, so their visibility follows
        // the selected type.
        val isDelivery = current == DeliveryOption.DeliveryType.DELIVERY
        binding.bubble.isVisible = isDelivery
        binding.hsvUserAddresses.isVisible = isDelivery

        // Если доставка
        if (isDelivery) {
            // Включаем обработку движения камеры
            binding.mapView.map.addCameraListener(cameraListener)
            // Очищаем карту
            binding.mapView.map.mapObjects.clear()
        } else {
            // Отключаем обработку движения камеры
            binding.mapView.map.removeCameraListener(cameraListener)
            // Скрываем индикатор загрузки
            this.showButtonLoading(false)
            // Скрываем индикатор загрузки адреса
            this.showAddressLoading(false)
        }
    }

    override fun showCityName(name: String) {
        binding.btnCurrentCity.text = name
    }

    override fun closeScreen(showBanners: Boolean) {
        // A missing arguments bundle yields null here and therefore counts as false, which leads
        // to a new root screen instead of a back step.
        val callFromCart = arguments?.getBoolean(EXTRA_NAVIGATION_CAN_BACK, false) == true
        if (callFromCart) {
            router.exit()
        } else {
            appRouter.newRootScreen(AppRouter.mainScreen())
        }
    }

    override fun showButtonLoading(value: Boolean) {
        binding.addressButton.isLoading = value
    }

    override fun showAddress(addressModel: Address) {
        binding.tvAddress.text = addressModel.title
        binding.tvAddressDetails.text = addressModel.subtitle
        when (addressModel) {
            is Address.Department -> showDepartment(addressModel)
            is Address.User.Delivery -> {
                // An address picked on the map is not one of the saved chips, so any checked chip
                // is cleared to avoid a stale highlight.
                binding.cgUserAddresses.apply {
                    if (checkedChipId != -1) {
                        clearCheck()
                    }
                }
                showPriceTime(addressModel.priceTime)
            }
            is Address.User.Chip -> selectUserAddress(addressModel)
        }
        // Re-enables the confirm button that the camera listener disabled during the gesture.
        binding.addressButton.isEnabled = true
    }

    override fun setSearchVisible(value: Boolean) {
        binding.layoutSearch.root.elevation = 30.dp.toFloat()
        binding.layoutSearch.root.isVisible = value
    }

    override fun showDeliveryTerms(priceTime: PriceTime) {
        val deliveryTermsBuilder = DeliveryTermsBuilder()

        val deliveryTerms = deliveryTermsBuilder.build(priceTime)
        // The dialog always starts with exactly one Fixed term. If the builder made none, one is
        // added in front using fixedPrice, or 0 when fixedPrice is null. For example, terms [A, B]
        // with a null fixedPrice become [Fixed(0), A, B].
        if (deliveryTerms.any { it is DeliveryTerm.Fixed }) {
            // фиксированная стоимость уже есть среди правил
            DeliveryTermsDialog.newInstance(deliveryTerms)
                .show(childFragmentManager, "ru.goulash.losossir.DeliveryTermsDialog")
        } else {
            val allTerms = mutableListOf<DeliveryTerm>().apply {
                add(DeliveryTerm.Fixed(priceTime.fixedPrice ?: 0f))
                addAll(deliveryTerms)
            }.toList()

            // фиксированная стоимость добавляется перед правилами
            DeliveryTermsDialog.newInstance(allTerms)
                .show(childFragmentManager, "ru.goulash.losossir.DeliveryTermsDialog")
        }
    }

    /**
     * Starting a load blanks both address texts and hides the terms button. Stopping only ends the
     * shimmer; new text arrives later through showAddress.
     */
    override fun showAddressLoading(isLoading: Boolean) {
        if (isLoading) {
            binding.tvAddress.text = ""
            binding.tvAddressDetails.text = ""
            binding.bubble.showLoading()
            setDeliveryTermsVisible(false)
            binding.layoutShimmer.startShimmer()
        } else {
            binding.layoutShimmer.stopShimmer()
        }
        binding.layoutShimmer.isVisible = isLoading
    }

    override fun showMessage(message: String) {
        binding.bubble.showMessage(message)
    }

    override fun showStopList(stopList: List<StopListNewDialog.Stop>) {
        // Shown on the activity's fragment manager rather than childFragmentManager, so the dialog
        // is not owned by this fragment.
        StopListNewDialog.newInstance(stopList, false)
            .show(requireActivity().supportFragmentManager, "StopListNewDialog.TAG")
    }

    override fun setupInsets() {
        // The city button gets a top margin equal to the status bar and the confirm button a
        // bottom margin equal to the navigation bar, keeping both clear of system bars.
        binding.btnCurrentCity.applyInsetter {
            type(statusBars = true) { margin() }
        }
        binding.addressButton.applyInsetter {
            type(navigationBars = true) { margin() }
        }
    }

    override val layoutId: Int? get() = R.layout.fragment_select_delivery

    override fun onCreate(savedInstanceState: Bundle?) {
        // The first component found wins, checked in the order AddressComponent,
        // CheckoutComponent, AppComponent. If none is present nothing is injected and the lateinit
        // fields stay unset. Injection runs before super.onCreate.
        when {
            hasComponent(AddressComponent::class.java) ->
                getComponent(AddressComponent::class.java).inject(this)

            hasComponent(CheckoutComponent::class.java) ->
                getComponent(CheckoutComponent::class.java).inject(this)

            hasComponent(AppComponent::class.java) ->
                getComponent(AppComponent::class.java).inject(this)
        }

        super.onCreate(savedInstanceState)

        // MapKit is initialized here, before onStart calls MapKitFactory.getInstance.
        MapKitFactory.initialize(requireActivity())

        // Receives the address chosen in the search dialog. On API 33 and above the typed
        // getSerializable is used, and on older versions an untyped lookup with a safe cast. A
        // missing value or a non-Address value ends the callback without calling the presenter.
        childFragmentManager.setFragmentResultListener("ru.goulash.losossir.request.DELIVERY_ADDRESS", this) { _, bundle ->
            val address = if (Build.VERSION.SDK_INT >= 33) {
                bundle.getSerializable("ru.goulash.losossir.bundle.DELIVERY_ADDRESS", Address::class.java)
            } else {
                @Suppress("UNCHECKED_CAST")
                (bundle.getSerializable("ru.goulash.losossir.bundle.DELIVERY_ADDRESS") as? Address)
            } ?: return@setFragmentResultListener
            presenter.selectAddress(address, true)
        }

        // Registered in onCreate, as the Activity Result API requires registration before the
        // fragment is started.
        requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
                if (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true || permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                    presenter.loadCurrentLocation()
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
                ) {
                    // Если пользователь уже видел, но не предоставил разрешение
                    showLocationDenialDialog()
                }
            }
        // The permission prompt appears only when the flag is present and explicitly false;
        // missing arguments give null, and then nothing is requested.
        if (arguments?.getBoolean(EXTRA_CITIES_WAS_SHOWN) == false) {
            if (!hasLocationPermission()) {
                requestLocationPermission()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // MapKit starts before the map view, and onStop stops them in reverse order.
        MapKitFactory.getInstance().onStart()
        binding.mapView.onStart()
    }

    override fun onStop() {
        binding.mapView.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // INVISIBLE keeps the button's layout space. Here missing arguments give null rather than
        // false, so the button stays visible in that case.
        if (arguments?.getBoolean(EXTRA_NAVIGATION_CAN_BACK, false) == false) {
            binding.btnBack.visibility = View.INVISIBLE
        }

        initMap()
        setClickListeners()
    }

    fun onSearchAddressClick() {
        presenter.onSearchClick()
    }

    /**
     * A null location passes null latitude and longitude to the dialog.
     */
    override fun showAddressSearch(deliveryTypeOrdinal: Int, currentCityId: Int, currentLocation: LocationPoint?) {
        SelectDeliverySearchDialog.newInstance(
            deliveryTypeOrdinal,
            currentCityId,
            currentLocation?.latitude,
            currentLocation?.longitude
        ).show(childFragmentManager, "dialogSelectDeliverySearch")
    }

    override fun moveCamera(addressLocation: LocationPoint) {
        // Locations that LocationUtils reports as empty leave the camera where it is.
        if (LocationUtils.isEmpty(addressLocation)) return
        val point = Point(addressLocation.latitude, addressLocation.longitude)
        // The camera centres on the point at zoom 15 with no azimuth or tilt, using a smooth
        // half-second animation.
        binding.mapView.map.move(
            CameraPosition(
                point,
                15F,
                0F,
                0F
            ),
            Animation(Animation.Type.SMOOTH, 0.5f),
            null
        )
    }

    /**
     * Rebuilds the chip row from scratch and detaches the old listener first. The new checked
     * listener scrolls the row so the checked chip's left edge, minus the chip spacing, is at the
     * start. For example, a chip at left 300 with spacing 8 scrolls the row to 292.
     */
    private fun showUserAddresses(userAddresses: List<Address.User.Chip>) {
        binding.cgUserAddresses.run {
            removeAllViews()
            setOnCheckedChangeListener(null)
            userAddresses.forEachIndexed { index, address ->
                // показываются только первые три адреса
                if (index >= 3) return@forEachIndexed
                AddressChip(requireContext())
                    .apply {
                        size = AddressChip.Size.S
                        text = address.userAddress.shortAddress
                        // The id is the chip's position and the tag holds the address, which
                        // selectUserAddress relies on to check the matching chip.
                        id = index
                        tag = address
                        setOnClickListener {
                            analytics.track(AnalyticsAction.CHOOSE_USER_ADDRESS)
                            // The chip's checked state is not set here; it follows when the
                            // presenter calls showAddress, which routes to selectUserAddress.
                            presenter.selectAddress(address, true)
                        }
                    }
                    .also { chip ->
                        addView(chip)
                    }
            }
            setOnCheckedChangeListener { group, checkedId ->
                group.findViewById<View>(checkedId)?.also { childView ->
                    // смещение на ширину левых чипов
                    binding.hsvUserAddresses.scrollTo(childView.left - chipSpacingHorizontal, 0)
                }
            }
        }
    }

    /**
     * Zero width with weight 1 splits the row equally among the buttons. Inner margins of 4dp on
     * the edge buttons and 8dp in the middle keep the gaps even, and the outer edges get 16dp.
     */
    private fun createRadioButton(
        index: Int,
        listSize: Int
    ): RadioButton = RadioButton(
        requireContext(),
        null,
        0,
        R.style.DeliveryTypeRadioButton
    ).also { radioButton ->
        val params = RadioGroup.LayoutParams(
            0,
            48.dp,
            1.0f
        ).apply {
            when (index) {
                0 -> setMargins(16.dp, 8.dp, 4.dp, 8.dp)
                // With two types, the first gets margins (16, 8, 4, 8) and the second (4, 8, 16,
                // 8). A single type matches index 0 first, so it takes the first-button margins.
                listSize - 1 -> setMargins(4.dp, 8.dp, 16.dp, 8.dp)
                else -> setMargins(8.dp, 8.dp, 8.dp, 8.dp)
            }
        }
        radioButton.layoutParams = params
        radioButton.elevation = 8.dp.toFloat()
    }

    private fun deliveryTypeTitle(deliveryType: DeliveryOption.DeliveryType) =
        when (deliveryType) {
            DeliveryOption.DeliveryType.DELIVERY -> getString(R.string.delivery_type_title_delivery)
            DeliveryOption.DeliveryType.SELF -> getString(R.string.delivery_type_title_self)
            else -> ""
        }

    private fun hasLocationPermission(): Boolean {
        // Either fine or coarse access counts as permission.
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        requestPermissionLauncher?.launch(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        )
    }

    private fun deliveryTimeText(time: Int, displayTimeZone: String?): String {
        // Up to 90 the raw number goes into the short string. For example, 60 is shown as is,
        // while 120 is run through DeliveryTimeFormatter with the presenter's display time zone.
        return if (time > 90) {
            getString(R.string.delivery_time_max_full, DeliveryTimeFormatter.format(time, displayTimeZone))
        } else {
            getString(R.string.delivery_time_max, time)
        }
    }

    private fun setClickListeners() {
        binding.btnBack.setOnClickListener {
            analytics.track(AnalyticsAction.BACK_FROM_ADDRESS)
            this.closeScreen(false)
        }

        binding.btnCurrentCity.setOnClickListener {
            analytics.track(AnalyticsAction.CHOOSE_CITY)
            presenter.onCityClick()
        }

        binding.tvAddress.setOnClickListener {
            analytics.track(AnalyticsAction.ADDRESS_ON_MAP)
            presenter.onAddressClick()
        }

        binding.layoutSearch.searchField.setOnClickListener {
            this.onSearchAddressClick()
        }

        binding.btnCurrentLocation.setOnClickListener {
            analytics.track(AnalyticsAction.GET_CURRENT_GEOPOSITION)
            requestCurrentLocation()
        }

        binding.addressButton.setOnClickListener {
            // The presenter is called before the analytics event is tracked.
            presenter.onConfirmClick()
            analytics.track(AnalyticsAction.CONFIRM_ADDRESS)
        }

        binding.btnDeliveryTerms.setOnClickListener {
            presenter.onDeliveryTermsClick()
        }
    }

    private fun requestCurrentLocation() {
        // Without permission this triggers the launcher, whose callback loads the location once
        // access is granted.
        if (hasLocationPermission()) {
            presenter.loadCurrentLocation()
        } else {
            requestLocationPermission()
        }
    }

    private fun initMap() {
        // The listener is added as soon as the map exists, so gestures are reported before any
        // delivery type is chosen. Rotation is off and night mode follows the current UI mode.
        binding.mapView.map.addCameraListener(cameraListener)
        binding.mapView.map.isRotateGesturesEnabled = false
        binding.mapView.map.isNightModeEnabled = requireContext().isNightMode()
    }

    private fun showPriceTime(deliveryInfo: PriceTime?) {
        // A null PriceTime leaves the bubble unchanged; a null maxTime is treated as 0 and so uses
        // the short time string.
        deliveryInfo ?: return
        val max = deliveryInfo.maxTime ?: 0
        val deliveryTimeText = deliveryTimeText(max, presenter.displayTimeZone())

        val deliveryMessage = DeliveryTermsBuilder().buildMessage(requireContext(), deliveryInfo)
        // The terms button is visible only when the delivery info carries at least one term.
        setDeliveryTermsVisible(!deliveryInfo.terms.isNullOrEmpty())
        binding.bubble.showDeliveryInfo(deliveryTimeText, deliveryMessage)
    }

    private fun showDepartment(department: Address.Department) {
        // Centres the camera on the department, hides the terms button and highlights its marker.
        moveCamera(department.location)
        setDeliveryTermsVisible(false)
        mapMarkers.showMarker(requireContext(), department.id)
    }

    private fun showDepartments(departments: List<Address.Department>) {
        val map = binding.mapView.map
        // Every map object is cleared, not just old markers, before the markers are drawn with the
        // shared tap listener.
        map.mapObjects.clear()
        mapMarkers.addMarkers(
            map,
            departments,
            tapListener
        )
    }

    private fun showLocationDenialDialog() {
        LocationDenialDialog().show(childFragmentManager, "LocationDenialDialogTag")
    }

    private fun setDeliveryTermsVisible(isShow: Boolean) {
        binding.btnDeliveryTerms.isVisible = isShow
    }

    private fun selectUserAddress(address: Address.User.Chip) {
        // The labelled run lets return@loop stop the iteration at the first chip whose tagged id
        // matches. If no chip matches, nothing is checked, but the price and time are still shown.
        run loop@{
            binding.cgUserAddresses.children.forEachIndexed { index, view ->
                val userAddress = view.tag as? Address.User.Chip
                if (userAddress != null && userAddress.id == address.id) {
                    binding.cgUserAddresses.check(index)
                    return@loop
                }
            }
        }
        showPriceTime(address.priceTime)
    }

    /**
     * newInstance stores the three flags read elsewhere in this fragment; the bundle capacity of 2
     * is only an initial size and grows to hold the third entry.
     */
    companion object {
        const val EXTRA_NAVIGATION_CAN_BACK = "ru.goulash.losossir.extra.NAVIGATION.CAN_BACK"
        const val EXTRA_CHECK_STOP_LIST = "ru.goulash.losossir.extra.CHECK_STOP_LIST"
        const val EXTRA_CITIES_WAS_SHOWN = "ru.goulash.losossir.extra.CITIES_WAS_SHOWN"
        fun newInstance(
            canBack: Boolean,
            checkStop: Boolean,
            cityFragmentWasShown: Boolean
        ): SelectAddressOnMapFragment = SelectAddressOnMapFragment().apply {
            arguments = Bundle(2).apply {
                putBoolean(EXTRA_NAVIGATION_CAN_BACK, canBack)
                putBoolean(EXTRA_CHECK_STOP_LIST, checkStop)
                putBoolean(EXTRA_CITIES_WAS_SHOWN, cityFragmentWasShown)
            }
        }
    }

}

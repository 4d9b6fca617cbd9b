/*
 * Shows departments as markers on a map and a bottom sheet with the selected department's details.
 * The presenter drives the view through the DepartmentsMapView callbacks. A marker tap goes to the
 * presenter, which calls back onDepartmentSelected, and showDepartment then fills the sheet,
 * highlights the marker and fixes map padding and camera. The map manager and permission launcher
 * are built in onCreate. The sheet behavior is built lazily from the current binding and dropped
 * in onDestroyView. The location button and the filter dialog's fragment result feed further
 * requests into the presenter.
 */
package ru.obterel.android.feature.burger.departments.map

import android.Manifest
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.BundleCompat
import app.base.BaseFragment2
import base.LoadingView
import base.viewBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.map.MapObject
import com.yandex.mapkit.map.MapObjectTapListener
import databinding.FragmentDepartmentsMapBinding
import di.DepartmentsComponent
import locationdenial.LocationDenialDialog
import extensions.gone
import extensions.isNightMode
import extensions.show
import filter.FilterDepartmentsDialog
import filter.FilterDepartmentsDialog.FilterDepartmentTagModel
import insets.applyWindowInsets
import listeners.MapUiListener
import location.DistanceCalculator
import location.LocationPoint
import location.isValid
import maps.DepartmentsMapManager
import model.Department as DepartmentInfoModel
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.feature.burger.departments.DepartmentsParent
import tags.TagViewFactory

/**
 * Also acts as the map manager's MapUiListener, so user-location taps come back here and are
 * handed to the parent host.
 */
class DepartmentsMapFragment : BaseFragment2(), DepartmentsMapView, LoadingView, MapUiListener {

    /**
     * Filled by the component in onCreate and then handed to Moxy through providePresenter, so
     * both annotations refer to the same instance.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: DepartmentsMapPresenter

    private val binding by viewBinding(FragmentDepartmentsMapBinding::bind)
    /**
     * Cache for the bottomSheet getter; it is tied to one view, so onDestroyView clears it and the
     * next access binds to the new layout.
     */
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    /**
     * On first access after each view creation, this builds the behavior from the sheet root,
     * makes it hideable and skips the collapsed state. It also adds a callback that clears the
     * marker highlight whenever the sheet ends up hidden.
     */
    private val bottomSheet get() = sheetBehavior ?: run {
        BottomSheetBehavior.from<View>(binding.departmentBottomSheet.root).also {
            sheetBehavior = it
            it.isHideable = true
            it.skipCollapsed = true
            it.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(sheet: View, newState: Int) {
                    // Checks the behavior's own state rather than newState; any state change that
                    // leaves the sheet hidden, including a swipe down, removes the highlight.
                    if (it.isHidden) {
                        highlightDepartment(null)
                    }
                }

                override fun onSlide(sheet: View, slideOffset: Float) = Unit
            })
        }
    }

    private var mapManager: DepartmentsMapManager? = null
    private var requestPermissionLauncher: ActivityResultLauncher<Array<String>>? = null

    /**
     * The tap handler always returns true, reporting every marker tap as handled, even when
     * onMarkerTap ignores the object.
     */
    private val tapListener =
        MapObjectTapListener { mapObject: MapObject, _: Point -> onMarkerTap(mapObject).let { true } }

    /**
     * Makes one tag view per info tag, with the tag title as its text, in list order; an empty
     * list gives no views.
     */
    private fun createTagViews(infoTagList: List<DepartmentInfoModel.InfoTag>): List<View> {
        val tagViewFactory = TagViewFactory()
        return infoTagList.map { infoTag ->
            tagViewFactory.create(binding.root.context) { text = infoTag.title }
        }
    }

    private val <V : View> BottomSheetBehavior<V>.isHidden: Boolean
        get() = state == BottomSheetBehavior.STATE_HIDDEN

    /**
     * Joins the lines with newlines and no trailing break, so ["9-18", "Sat 10-16"] becomes
     * "9-18\nSat 10-16" before it is put into the working-time string resource.
     */
    private fun buildWorkTimeText(workingTimeText: List<String>): String {
        var text = ""
        for (i in workingTimeText.indices) {
            text += workingTimeText[i]
            if (i != workingTimeText.lastIndex) text += "\n"
        }
        return requireContext().getString(R.string.department_working_time, text)
    }

    /**
     * Does nothing if the launcher is not yet registered; onCreate sets it before any view click
     * can reach here.
     */
    private fun requestLocationPermission() {
        requestPermissionLauncher?.launch(
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        )
    }

    /**
     * Passing null removes the highlight from every marker.
     */
    private fun highlightDepartment(departmentId: Int?) {
        mapManager?.highlightDepartment(binding.mapView, departmentId)
    }

    private fun setupBottomSheet() {
        with(binding.departmentBottomSheet) {
            content.btnDetails
                .setStartIconDrawable(R.drawable.ico_map_16_map)
        }
        // The sheet starts hidden; showDepartment opens it later.
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun setupMap() {
        val map = binding.mapView.map
        map.isRotateGesturesEnabled = false
        map.isNightModeEnabled = requireContext().isNightMode()
    }

    /**
     * moveCamera is false when restoring saved state, so the saved camera position is kept rather
     * than re-centred on the department.
     */
    private fun showDepartment(department: DepartmentInfoModel, userLocation: LocationPoint?, moveCamera: Boolean) {
        val bottomSheetBinding = binding.departmentBottomSheet
        // An already open sheet keeps its state while its content is swapped; a hidden one is
        // first raised to half-expanded.
        if (bottomSheet.isHidden) {
            bottomSheet.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
        bindDepartment(department, userLocation)
        highlightDepartment(department.id)
        // The map padding depends on the sheet height, so it is applied once the sheet is laid out.
        if (bottomSheetBinding.root.isLaidOut &&
            !bottomSheetBinding.root.isLayoutRequested
        ) {
            mapManager?.setBottomPadding(binding.mapView, bottomSheetBinding.root.height)
            if (moveCamera) {
                // Zoom 14 centres the camera on the department's coordinates.
                mapManager?.moveCamera(binding.mapView, department.latitude, department.longitude, 14f)
            }
            bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            // The height is not known yet, so the listener waits for the next layout pass, removes
            // itself at once so it runs only once, and then applies the same padding, camera and
            // expand steps.
            bottomSheetBinding.root.addOnLayoutChangeListener(object :
                View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View, p1: Int, p2: Int,
                    p3: Int, p4: Int, p5: Int, p6: Int, p7: Int, p8: Int,
                ) {
                    view.removeOnLayoutChangeListener(this)
                    mapManager?.setBottomPadding(binding.mapView, view.height)
                    if (moveCamera) {
                        mapManager?.moveCamera(
                            binding.mapView,
                            department.latitude,
                            department.longitude,
                            14f,
                        )
                    }
                    bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                }
            })
        }
    }

    private fun showLocationDenialDialog() {
        LocationDenialDialog().show(childFragmentManager, "LocationDenialDialogTag")
    }

    /**
     * Each optional field is shown only when present and hidden otherwise, so no value from a
     * previously shown department is left visible.
     */
    private fun bindDepartment(
        departmentInfo: DepartmentInfoModel,
        userLocation: LocationPoint?,
    ) {
        val bottomSheetBinding = binding.departmentBottomSheet
        val departmentContentBinding = bottomSheetBinding.content
        with(departmentContentBinding) {
            // The click listener is replaced on every bind, so it always refers to the department
            // just shown.
            btnDetails.setOnClickListener { onDetailsButtonClick(departmentInfo) }

            if (departmentInfo.address.isNotBlank()) {
                tvAddress.text = departmentInfo.address
                tvAddress.show()
            } else {
                tvAddress.gone()
            }
            // Distance appears only when isValid accepts the user location; a null location falls
            // to the hidden branch.
            if (isValid(userLocation)) {
                val distance = DistanceCalculator.calculate(
                    departmentInfo.latitude, departmentInfo.longitude, userLocation.latitude, userLocation.longitude
                )
                // Every dot in the formatted text becomes a comma, so a distance formatted as 1.5
                // reads 1,5.
                tvDistance.text = getString(R.string.distance, distance)
                    .replace(".", ",")
                tvDistance.show()
            } else {
                tvDistance.gone()
            }
            if (departmentInfo.workTime.isNotEmpty()) {
                tvWorkTime.text = buildWorkTimeText(departmentInfo.workTime)
                tvWorkTime.show()
            } else {
                tvWorkTime.gone()
            }
            if (departmentInfo.description.isNotBlank()) {
                tvDescription.text = departmentInfo.description
                tvDescription.show()
            } else {
                tvDescription.gone()
            }
            if (departmentInfo.infoTags.isNotEmpty()) {
                // Old tag views are removed first, so switching between departments does not pile
                // up tags.
                cgTags.removeAllViews()
                createTagViews(departmentInfo.infoTags).forEach { cgTags.addView(it) }
                cgTags.show()
            } else {
                cgTags.gone()
            }
        }

        val phone = departmentInfo.contacts.phone
        // The call button is hidden for both a null and a blank phone.
        if (phone.isNullOrBlank()) {
            bottomSheetBinding.btnCall.gone()
        } else {
            bottomSheetBinding.btnCall.setOnClickListener { onCallButtonClick(departmentInfo) }
            bottomSheetBinding.btnCall.show()
        }
    }

    /**
     * Runs the block only when the parent fragment implements DepartmentsParent; otherwise the
     * call is silently skipped.
     */
    private fun withDepartmentsHost(block: (DepartmentsParent) -> Unit) {
        (parentFragment as? DepartmentsParent)?.let(block)
    }

    override fun onDepartmentIdSelected(departmentId: Int) {
        presenter.selectDepartment(departmentId)
    }

    override fun showDepartments(departmentsInfo: List<DepartmentInfoModel>) {
        mapManager?.showDepartments(binding.mapView, departmentsInfo, tapListener)
    }

    override fun restoreMapState(state: DepartmentsMapView.MapState) {
        // showDepartment returns Unit, which is not null, so the elvis branch hides the sheet only
        // when the saved state has no department.
        state.department?.let { showDepartment(it, state.userLocation, false) }
            ?: bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN)
        // The camera move comes last, after showDepartment, which was told not to move the camera.
        binding.mapView.map.move(state.cameraPosition)
    }

    /**
     * Clears the highlight and the presenter's selection, hides the sheet and then asks the
     * manager to clear the map.
     */
    override fun clearSelection() {
        highlightDepartment(null)
        presenter.setSelectedDepartment(null)
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        mapManager?.clear(binding.mapView)
    }

    override fun onDepartmentSelected(departmentInfo: DepartmentInfoModel, userLocation: LocationPoint?) {
        showDepartment(departmentInfo, userLocation, true)
    }

    override fun showFilterDialog(tags: List<FilterDepartmentTagModel>) {
        FilterDepartmentsDialog.newInstance(tags)
            .show(childFragmentManager, "ru.goulash.losossir.FilterDepartmentsDialog")
    }

    /**
     * Dropping the current selection before moving the camera keeps the sheet from describing a
     * department that is no longer in focus.
     */
    override fun showUserLocation(location: LocationPoint) {
        highlightDepartment(null)
        presenter.setSelectedDepartment(null)
        bottomSheet.state = BottomSheetBehavior.STATE_HIDDEN
        mapManager?.moveToLocation(binding.mapView, location)
    }

    override fun showLocationMarker(location: LocationPoint) {
        mapManager?.showLocationMarker(binding.mapView, location)
    }

    @ProvidePresenter
    fun providePresenter(): DepartmentsMapPresenter {
        // Reads the departments array put in by newInstance; missing arguments under that key give
        // an empty list.
        val departments =
            BundleCompat.getParcelableArray(
                requireArguments(),
                "ru.goulash.losossir.DEPARTMENTS",
                DepartmentInfoModel::class.java
            )
                ?.map { it as DepartmentInfoModel }
                ?: listOf()

        presenter.setDepartments(departments)
        return presenter
    }

    override fun showLoading(value: Boolean) {
        binding.layoutLoading.loadingView.setVisibility(if (value) View.VISIBLE else View.GONE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate, so the presenter field is already set when
        // providePresenter reads it.
        getComponent(DepartmentsComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        MapKitFactory.initialize(requireContext())
        mapManager = DepartmentsMapManager(requireContext())
        // Registered in onCreate, as the Activity Result API requires before the fragment is
        // started.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions: Map<String, Boolean> ->
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
            ) {
                if (permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                    permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
                ) {
                    presenter.moveToUserLocation()
                }
            } else {
                showLocationDenialDialog()
            }
        }
    }

    override fun onDestroyView() {
        // Releases the behavior tied to the destroyed view; the next bottomSheet access rebuilds
        // it.
        sheetBehavior = null
        super.onDestroyView()
    }

    override fun onDetach() {
        mapManager = null
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        // MapKit is started before the map view and stopped after it in onStop, so the calls nest.
        MapKitFactory.getInstance().onStart()
        binding.mapView.onStart()
    }

    override fun onStop() {
        // The camera position is saved before the map view stops, while the map still reports it.
        presenter.saveCameraPosition(binding.mapView.map.cameraPosition)
        binding.mapView.onStop()
        MapKitFactory.getInstance().onStop()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupMap()
        setupBottomSheet()
        setupListeners()
    }

    private fun setupListeners() {
        // Moves straight to the user's location when permission is already held; otherwise it asks
        // first, and the result callback finishes the move.
        binding.btnLocation.setOnClickListener {
            if (permissionChecker().hasLocationPermission()) {
                presenter.moveToUserLocation()
            } else {
                requestLocationPermission()
            }
        }
        binding.btnFilter.setOnClickListener { onFilterButtonClick() }
        // The listener is tied to this fragment's lifecycle and receives the tag ids chosen in
        // FilterDepartmentsDialog.
        childFragmentManager.setFragmentResultListener(
            "ru.goulash.losossir.FilterDepartmentsDialog.REQUEST_KEY",
            this,
            ::onFilterResult
        )
    }

    override fun getLayoutId(): Int? = R.layout.fragment_departments_map

    override fun onUserLocationClick(userLocation: LocationPoint) {
        withDepartmentsHost { it.showUserLocation(userLocation) }
    }

    /**
     * Back is consumed only while the sheet is visible, and the presenter decides what closing
     * means; a hidden sheet lets the press go on.
     */
    override fun onBackPressed() = if (!bottomSheet.isHidden) {
        presenter.onBackPressed()
        true
    } else {
        false
    }

    override fun showFilteredDepartments(filteredDepartmentsId: List<Int>) {
        mapManager?.filterDepartments(binding.mapView, filteredDepartmentsId)
    }

    private fun onDetailsButtonClick(departmentInfo: DepartmentInfoModel) {
        withDepartmentsHost { it.showDepartmentDetails(departmentInfo) }
    }

    private fun onCallButtonClick(departmentInfo: DepartmentInfoModel) {
        callPhone(departmentInfo.contacts.phone)
    }

    private fun onFilterButtonClick() {
        presenter.onFilterClick()
    }

    private fun onFilterResult(requestKey: String, bundle: Bundle) {
        // A result bundle without the tag array is ignored, so the current filter stays.
        bundle.getIntArray("ru.goulash.losossir.FilterDepartmentsDialog.REQUEST_KEY.REQUEST_FILTER_TAGS")?.let {
            presenter.applyFilter(it)
        }
    }

    private fun onMarkerTap(mapObject: MapObject) {
        // Markers whose user data is not a department, such as other map objects, are skipped.
        if (mapObject.userData is DepartmentInfoModel) {
            presenter.onMarkerSelected(mapObject.userData as DepartmentInfoModel)
        }
    }

    override fun setupInsets() {
        super.setupInsets()

        // Pads the bottom sheet by the navigation bar inset, so its buttons stay above the system
        // bar.
        applyWindowInsets(binding.departmentBottomSheet.root) {
            type(navigationBars = true) { padding() }
        }
    }

    companion object {


        private val logTag = "mTAG " + DepartmentsMapFragment::class.java.simpleName + ""
        val tag: String
            get() = logTag

        /**
         * Stores the list under the same key that providePresenter reads.
         */
        fun newInstance(departments: List<DepartmentInfoModel>): DepartmentsMapFragment {
            val bundle = Bundle()
            bundle.putParcelableArray("ru.goulash.losossir.DEPARTMENTS", departments.toTypedArray())
            return DepartmentsMapFragment().apply {
                arguments = bundle
            }
        }
    }
}

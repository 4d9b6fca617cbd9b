/*
 * Map view contract and its presenter for departments. The presenter keeps the department list,
 * the current selection, the last user location, the saved camera and the active tag filter. When
 * a view reattaches after a camera was saved, it receives them as a MapState to restore. Selecting
 * by id goes through onMarkerSelected. The filter dialog is built from the tags of all
 * departments, and applying a filter sends the ids of the departments that carry every chosen tag.
 */
package ru.obterel.android.feature.burger.departments.map

import android.content.Context
import com.yandex.mapkit.map.CameraPosition
import filter.FilterDepartmentsDialog.FilterDepartmentTagModel
import javax.inject.Inject
import location.LocationPoint
import location.lastKnownLocation
import model.Department as DepartmentInfoModel
import moxy.MvpPresenter
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface DepartmentsMapView : MvpView {
    @AddToEndSingle
    fun showDepartments(departmentsInfo: List<DepartmentInfoModel>)

    @OneExecution
    fun restoreMapState(state: MapState)

    @OneExecution
    fun clearSelection()

    @OneExecution
    fun onDepartmentSelected(departmentInfo: DepartmentInfoModel, userLocation: LocationPoint?)

    @OneExecution
    fun showFilterDialog(tags: List<FilterDepartmentTagModel>)

    @OneExecution
    fun showUserLocation(location: LocationPoint)

    @AddToEndSingle
    fun showLocationMarker(location: LocationPoint)

    @AddToEndSingle
    fun showFilteredDepartments(filteredDepartmentsId: List<Int>)

    /**
     * Snapshot passed to restoreMapState: the camera is required, while the selection and the
     * location may be null.
     */
    class MapState(val department: DepartmentInfoModel?, val userLocation: LocationPoint?, val cameraPosition: CameraPosition)
}

class DepartmentsMapPresenter @Inject constructor(private val context: Context) : MvpPresenter<DepartmentsMapView>() {

    private var departments = emptyList<DepartmentInfoModel>()
    private var selected: DepartmentInfoModel? = null
    private var userLocation: LocationPoint? = null
    private var camera: CameraPosition? = null
    private var filter = IntArray(0)

    fun setDepartments(departments: List<DepartmentInfoModel>) {
        this.departments = departments
        viewState.showDepartments(departments)
    }

    override fun attachView(view: DepartmentsMapView) {
        super.attachView(view)
        // Nothing is restored until saveCameraPosition has been called at least once.
        camera?.let { viewState.restoreMapState(DepartmentsMapView.MapState(selected, userLocation, it)) }
    }

    /**
     * An unknown id is ignored, and the call then returns null.
     */
    fun selectDepartment(departmentId: Int) = departments.find { it.id == departmentId }?.let(::onMarkerSelected)

    fun onMarkerSelected(department: DepartmentInfoModel) {
        selected = department
        viewState.onDepartmentSelected(department, userLocation)
    }

    fun setSelectedDepartment(department: DepartmentInfoModel?) = run { selected = department }

    fun saveCameraPosition(position: CameraPosition) = run { camera = position }

    fun onBackPressed() = viewState.clearSelection()

    /**
     * Tags are deduplicated by id, keeping the first; a tag is marked as checked when its id is in
     * the current filter. For example, departments with tags {1,2} and {2,3} give three entries.
     */
    fun onFilterClick() = viewState.showFilterDialog(departments.flatMap { it.infoTags }.distinctBy { it.id }
        .map { FilterDepartmentTagModel(it.id, "", it.title, it.id in filter) })

    fun applyFilter(tagIds: IntArray) {
        filter = tagIds
        // An empty tag array matches every department, since all over nothing is true. Tags [1,2]
        // keep only the departments that have both tags.
        viewState.showFilteredDepartments(departments.filter { department -> tagIds.all { id -> department.infoTags.any { it.id == id } } }.map { it.id })
    }

    fun moveToUserLocation() {
        // With no last known location it returns early, which leaves any earlier location and
        // markers as they were.
        userLocation = (context.lastKnownLocation() ?: return).also {
            viewState.showLocationMarker(it)
            viewState.showUserLocation(it)
        }
    }
}

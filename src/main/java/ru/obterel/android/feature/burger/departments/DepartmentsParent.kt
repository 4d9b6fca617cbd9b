/*
 * Host screen for departments that switches between a map tab and a list tab. Both tabs are child
 * fragments in one container, tagged "map" and "list". On first view creation it fetches
 * department info for the cached city and adds both children in a single transaction, with the
 * list hidden. If the map child already exists, no request is made. The children call
 * showDepartment, showDepartmentDetails and showUserLocation to switch tabs. The list side
 * receives selected department ids through the selection subject.
 */
package ru.obterel.android.feature.burger.departments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.base.BaseFragment
import com.github.terrakok.cicerone.Cicerone
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import location.LocationPoint
import model.Department
import ru.obterel.android.R
import ru.obterel.android.feature.burger.departments.list.DepartmentsListFragment
import ru.obterel.android.feature.burger.departments.map.DepartmentsMapFragment
import schedulers.io

class DepartmentsParent : BaseFragment() {

    private val cicerone = Cicerone.create()
    override var router = cicerone.router
    override var holder = cicerone.getNavigatorHolder()
    override val layoutId = R.layout.fragment_departments

    private var loading: Disposable? = null
    private val selection = PublishSubject.create<Int>()
    private val map get() = childFragmentManager.findFragmentByTag(MAP) as DepartmentsMapFragment?

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<View>(R.id.toolbar).setOnClickListener { globalRouter.exit() }
        view.requireViewById<View>(R.id.tabMap).setOnClickListener { showTab(MAP) }
        view.requireViewById<View>(R.id.tabList).setOnClickListener { showTab(LIST) }
        // Checking for the map child avoids adding a second pair of children after recreation,
        // because the fragment manager restores the existing ones.
        if (map == null) loading = appComponent.shopApi().departmentsInfo(appComponent.appCache().cityId).io().subscribe({
            val list = DepartmentsListFragment.newInstance(it)
            childFragmentManager.beginTransaction().add(R.id.departments, DepartmentsMapFragment.newInstance(it), MAP)
                .add(R.id.departments, list, LIST).hide(list).commit()
        }, ::handleError)
    }

    override fun onDestroyView() {
        // Disposing stops a late response from starting a child transaction after the view is
        // gone.
        loading?.dispose()
        super.onDestroyView()
    }

    private fun showTab(tag: String) = childFragmentManager.beginTransaction().apply {
        // Shows only the child whose tag matches and hides every other child.
        childFragmentManager.fragments.forEach { if (it.tag == tag) show(it) else hide(it) }
    }.commit()

    fun observeDepartmentSelection(): Observable<Int> = selection

    fun showDepartment(department: Department) {
        showTab(MAP)
        map?.onDepartmentIdSelected(department.id)
    }

    fun showDepartmentDetails(department: Department) {
        showTab(LIST)
        // Subscribers to observeDepartmentSelection receive this id; a PublishSubject does not
        // replay it to anyone who subscribes later.
        selection.onNext(department.id)
    }

    fun showUserLocation(location: LocationPoint) = showTab(MAP)

    /**
     * Returns false only when the map is visible and its own onBackPressed returns true; a missing
     * or hidden map gives true.
     */
    override fun onBackPressed() = map?.takeIf(Fragment::isVisible)?.onBackPressed() != true

    private companion object {
        const val MAP = "map"
        const val LIST = "list"
    }
}

/*
 * Presenter for the departments list. setData shows the departments and, when given an id stream,
 * scrolls to each id that stream emits until the presenter is destroyed.
 */
package ru.obterel.android.feature.burger.departments.list

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import model.Department
import moxy.MvpPresenter
import views.DepartmentsListView

class DepartmentsListPresenter @Inject constructor() : MvpPresenter<DepartmentsListView>() {

    private var selection: Disposable? = null

    fun setData(departments: List<Department>, selection: Observable<Int>?) {
        viewState.showDepartments(departments)
        this.selection = selection?.subscribe(::onDepartmentSelected)
    }

    fun onDepartmentSelected(departmentId: Int) = viewState.scrollToDepartment(departmentId)

    /**
     * When setData got no stream, nothing was subscribed, and this returns Unit.
     */
    override fun onDestroy() = selection?.dispose() ?: Unit
}

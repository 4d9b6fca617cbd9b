/*
 * Moxy view for a department list that replays the latest list on reattach but scrolls to a
 * department only once.
 */
package views

import model.Department
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface DepartmentsListView : MvpView {
    @AddToEndSingle
    fun showDepartments(data: List<Department>)

    @OneExecution
    fun scrollToDepartment(departmentId: Int)
}

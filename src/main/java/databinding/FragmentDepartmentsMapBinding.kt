package databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.yandex.mapkit.mapview.MapView
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashButton

class FragmentDepartmentsMapBinding private constructor(val root: View) {
    val mapView: MapView = root.requireViewById(R.id.mapView)
    val btnLocation: View = root.requireViewById(R.id.btnLocation)
    val btnFilter: View = root.requireViewById(R.id.btnFilter)
    val departmentBottomSheet = Sheet(root.requireViewById(R.id.departmentBottomSheet))
    val layoutLoading = Loading(root)

    class Sheet(val root: View) {
        val content = Content(root)
        val btnCall: View = root.requireViewById(R.id.btnCall)
    }

    class Content(root: View) {
        val btnDetails: GoulashButton = root.requireViewById(R.id.btnDetails)
        val tvAddress: TextView = root.requireViewById(R.id.tvAddress)
        val tvDistance: TextView = root.requireViewById(R.id.tvDistance)
        val tvWorkTime: TextView = root.requireViewById(R.id.tvWorkTime)
        val tvDescription: TextView = root.requireViewById(R.id.tvDescription)
        val cgTags: ViewGroup = root.requireViewById(R.id.cgTags)
    }

    class Loading(root: View) {
        val loadingView: View = root.requireViewById(R.id.loadingView)
    }

    companion object {
        fun bind(view: View) = FragmentDepartmentsMapBinding(view)
    }
}

class DialogDepartmentLegalInfoBinding private constructor(val root: View) {
    val tvLegalInfo: TextView = root.requireViewById(R.id.tvLegalInfo)
    val inputLayoutCopy: TextInputLayout = root.requireViewById(R.id.inputLayoutCopy)
    val btnShare: View = root.requireViewById(R.id.btnShare)
    val btnClose: View = root.requireViewById(R.id.btnClose)

    companion object {
        fun bind(view: View) = DialogDepartmentLegalInfoBinding(view)
    }
}

class DialogFilterDepartmentsBinding private constructor(val root: View) {
    val cgTags: ViewGroup = root.requireViewById(R.id.cgTags)
    val btnApply: View = root.requireViewById(R.id.btnApply)

    companion object {
        fun bind(view: View) = DialogFilterDepartmentsBinding(view)
    }
}

/*
 * Shows a list of departments passed in through the fragment arguments and turns taps on a row
 * into a phone call, a map intent, a legal-info dialog or a request to the parent fragment. The
 * presenter is injected through DepartmentsComponent in onCreate. providePresenter then hands it
 * the departments and the parent's selection stream. The presenter drives the view back through
 * showDepartments and scrollToDepartment. Department ids picked on a map arrive through
 * onDepartmentIdSelected and are passed on to the presenter.
 */
package ru.obterel.android.feature.burger.departments.list

import ru.obterel.android.databinding.FragmentDepartmentsListBinding
import di.DepartmentsComponent
import listeners.MapUiListener
import views.DepartmentsListView
import app.base.BaseFragment2
import base.viewBinding as fragmentViewBinding
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.os.BundleCompat
import androidx.recyclerview.widget.LinearLayoutManager
import decoration.ItemSpacingDecoration
import java.net.URLEncoder
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import model.Department
import legalinfo.DepartmentLegalInfoDialog
import ru.obterel.android.R
import ru.obterel.android.feature.burger.departments.DepartmentsParent
import ru.obterel.android.feature.burger.departments.list.adapters.DepartmentsListAdapter

class DepartmentsListFragment : BaseFragment2(), DepartmentsListView, MapUiListener {

    /**
     * One field carries both annotations, so the instance injected here is the same one that
     * providePresenter returns to Moxy.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: DepartmentsListPresenter

    private val binding: FragmentDepartmentsListBinding by fragmentViewBinding(FragmentDepartmentsListBinding::bind)

    /**
     * Built lazily on first use. Because it is a fragment field, the same adapter instance is
     * reused whenever the view is created again.
     */
    private val adapter by lazy {
        DepartmentsListAdapter(object : DepartmentsListAdapter.Listener {
            override fun onPhoneClick(phone: String) {
                callPhone(phone)
            }

            override fun onAddressClick(address: String, latitude: Double, longitude: Double) {
                openMap(address, latitude, longitude)
            }

            override fun onLegalInfoClick(info: Department.DepartmentLegalInfo) {
                showLegalInfo(info)
            }

            override fun onDepartmentClick(department: Department) {
                // Does nothing when the parent fragment does not implement DepartmentsParent.
                withParent { it.showDepartment(department) }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so that presenter is already set if anything in
        // the superclass setup reaches providePresenter. Reading the lateinit field earlier would
        // throw.
        getComponent(DepartmentsComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun getLayoutId(): Int? = R.layout.fragment_departments_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        binding.recyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@DepartmentsListFragment.adapter
            addItemDecoration(
                ItemSpacingDecoration(
                    resources.getDimensionPixelOffset(
                        R.dimen.mart_margin_16
                    )
                )
            )
        }
    }

    private fun openMap(addressCity: String, latitude: Double, longitude: Double) {
        // The address is used as the marker label of the geo query
        val address = URLEncoder.encode(addressCity, "UTF-8")
        // For example, latitude 55.75, longitude 37.61 and address "Main St 1" give
        // geo:55.75,37.61?q=55.75,37.61(Main+St+1), because the encoder turns spaces into plus
        // signs.
        val uri = "geo:$latitude,$longitude?q=$latitude,$longitude($address)"
        // When no installed app can handle the geo intent, the user sees the default error instead
        // of a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            showDefaultError()
        }
    }

    override fun onDepartmentIdSelected(departmentId: Int) {
        presenter.onDepartmentSelected(departmentId)
    }

    private fun showLegalInfo(data: Department.DepartmentLegalInfo) {
        DepartmentLegalInfoDialog.newInstance(data)
            .show(childFragmentManager, "ru.goulash.losossir.DepartmentLegalInfoDialog")
    }

    private fun withParent(block: (DepartmentsParent) -> Unit) {
        (parentFragment as? DepartmentsParent)?.let(block)
    }

    @ProvidePresenter
    fun providePresenter(): DepartmentsListPresenter {
        // A missing key gives null, and orEmpty then turns that into an empty list.
        // filterIsInstance both drops non-Department entries and turns the array into a List.
        val data = BundleCompat.getParcelableArray(
            requireArguments(),
            KEY_DEPARTMENTS_LIST,
            Department::class.java
        )
            ?.filterIsInstance(Department::class.java)
            .orEmpty()
        // Null when the parent fragment is not a DepartmentsParent, so the presenter must accept
        // having no selection stream.
        val selection = (parentFragment as? DepartmentsParent)?.observeDepartmentSelection()
        presenter.setData(data, selection)
        return presenter
    }

    override fun showDepartments(data: List<Department>) {
        adapter.submitList(data)
    }

    override fun scrollToDepartment(departmentId: Int) {
        // Searches only the list the adapter currently holds. An unknown id gives -1, and then
        // nothing scrolls.
        val position = adapter.currentList.indexOfFirst { it.id == departmentId }
        if (position != -1) {
            binding.recyclerView.scrollToPosition(position)
        }
    }

    companion object {
        private const val KEY_DEPARTMENTS_LIST = "ru.goulash.losossir.DEPARTMENTS"

        /**
         * The list is stored as a Parcelable array under KEY_DEPARTMENTS_LIST and read back under
         * the same key in providePresenter.
         */
        fun newInstance(departments: List<Department>): DepartmentsListFragment {
            val args = Bundle().apply {
                putParcelableArray(KEY_DEPARTMENTS_LIST, departments.toTypedArray())
            }
            val fragment = DepartmentsListFragment()
            fragment.arguments = args
            return fragment
        }
    }
}

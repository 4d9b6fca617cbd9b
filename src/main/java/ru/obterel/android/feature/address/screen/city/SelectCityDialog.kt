/*
 * Shows a searchable city list in a dialog and relays input to SelectCityPresenter, which drives
 * the view back through the CitySelectionView callbacks. Search text goes to presenter.search and
 * comes back as showCities plus the visibility setters. A tapped row's id goes to
 * presenter.selectCity, after which the presenter calls returnCityResult or openDelivery. The
 * initial selection travels from newInstance through the arguments to providePresenter.
 */
package ru.obterel.android.feature.address.screen.city

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseDialogFragment
import base.viewBinding
import cityselection.CitySelectionView
import citylist.CitiesAdapter
import com.github.terrakok.cicerone.Router
import extensions.hide
import extensions.show
import injection.AddressComponent
import javax.inject.Inject
import model.City
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentCitiesBinding

class SelectCityDialog : BaseDialogFragment(), CitySelectionView {

    override fun getLayoutRes(): Int? = R.layout.fragment_cities

    override val contentPadding = 16

    private val binding by viewBinding(FragmentCitiesBinding::bind)

    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: SelectCityPresenter

    private val adapter by lazy { CitiesAdapter(this::selectCity) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the presenter field is already set when the base
        // class's presenter setup calls providePresenter.
        getComponent(AddressComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            recyclerView.adapter = adapter
            progress.toolbarBack.setOnClickListener(::onBackButtonClick)

            // Combining these flags keeps the keyboard from offering word suggestions or
            // autocorrection for the search text.
            searchInput.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            searchInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {}
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every change sends the whole current text to the presenter, and the clear
                    // icon is shown only while the field holds text.
                    presenter.search(text.toString())
                    if (!text.isNullOrEmpty()) {
                        binding.clearIcon.show()
                    } else {
                        binding.clearIcon.hide()
                    }
                }
                override fun afterTextChanged(s: Editable?) {}
            })

            clearIcon.setOnClickListener(::onClearClick)
        }
    }

    private fun onClearClick(v: View?){
        // Setting empty text fires onTextChanged, which then searches with an empty query and
        // hides the clear icon.
        binding.searchInput.setText("")
    }

    private fun onBackButtonClick(v: View?) {
        dismissDialog()
    }

    private fun selectCity(cityId: Int) {
        presenter.selectCity(cityId)
    }

    fun dismissDialog() {
        dismiss()
    }

    @ProvidePresenter
    fun providePresenter(): SelectCityPresenter {
        // The -1 fallback applies when newInstance got null and wrote no argument; newInstance(7)
        // yields 7 here.
        presenter.setCurrentCityId(requireArguments().getInt("ARG_CURRENT_SELECTED_CITY_ID", -1))
        return presenter
    }

    override fun showCities(cities: List<City>) {
        // An empty result clears the list and shows the not-found message; otherwise the adapter
        // gets its own copy of the list.
        if (cities.isEmpty()) adapter.submitList(emptyList())
        else adapter.submitList(cities.toMutableList())
        if (cities.isEmpty()) binding.cityNotFound.show() else binding.cityNotFound.hide()
    }

    override fun setSelectedCity(cityId: Int) {
        adapter.setSelectedId(cityId)
    }

    override fun setContentVisible(isVisible: Boolean) {
        binding.contentsContainer.isVisible = isVisible
    }

    override fun setLoadingVisible(value: Boolean) {
        binding.progress.root.isVisible = value
    }

    override fun setErrorVisible(value: Boolean) {
        binding.error.root.isVisible = value
    }

    override fun openDelivery(canBack: Boolean) {
        router.navigateTo(
            AppRouter.deliveryScreen()
        )
    }

    override fun checkLocationPermission() {}

    override fun returnCityResult(cityId: Int) {
        // The caller picks up the chosen id by listening for this request key on the same fragment
        // manager, and then the dialog closes.
        setFragmentResult(
            "ru.goulash.losossir.request.CITY_ID",
            bundleOf("ru.goulash.losossir.bundle.CITY_ID" to cityId)
        )
        dismiss()
    }

    companion object {
        fun newInstance(selectedCityId: Int?): SelectCityDialog {
            val dialog = SelectCityDialog()
            val args = Bundle(1)
            // A null id leaves the argument out, so providePresenter falls back to -1.
            selectedCityId?.let {
                args.putInt("ARG_CURRENT_SELECTED_CITY_ID", it)
            }
            dialog.arguments = args
            return dialog
        }
    }
}

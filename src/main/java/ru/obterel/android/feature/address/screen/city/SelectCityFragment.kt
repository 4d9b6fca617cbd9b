/*
 * Full-screen city picker that talks to SelectCityPresenter through the CitySelectionView
 * callbacks. Search text goes to presenter.search and a tapped row's id to presenter.selectCity,
 * and the presenter replies with the list, visibility changes and navigation calls. The chosen id
 * leaves via router.sendResult followed by router.exit. On checkLocationPermission the screen asks
 * for fine and coarse location and opens delivery once either is granted.
 */
package ru.obterel.android.feature.address.screen.city

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseScreenFragment
import base.viewBinding
import cityselection.CitySelectionView
import citylist.CitiesAdapter
import com.github.terrakok.cicerone.Router
import dev.chrisbanes.insetter.applyInsetter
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

class SelectCityFragment : BaseScreenFragment(), CitySelectionView {

    override val layoutId: Int?
        get() = R.layout.fragment_cities

    private val binding by viewBinding(FragmentCitiesBinding::bind)

    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: SelectCityPresenter

    private val adapter by lazy { CitiesAdapter(::selectCity) }

    private lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection precedes super.onCreate so the presenter field is set before the base class's
        // presenter setup calls providePresenter.
        getComponent(AddressComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
        // The Activity Result API needs the launcher registered before the fragment reaches the
        // started state, which is why this happens during creation and not when permission is
        // first needed.
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
            ::onPermissionResult
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            recyclerView.adapter = adapter
            progress.toolbarBack.setOnClickListener(::onBackButtonClick)
            
            // These flags stop the keyboard from offering suggestions or autocorrection for the
            // search text.
            searchInput.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or 
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

            searchInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) = Unit
                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                    // The full text is searched on every change, and the clear icon is visible
                    // only while the field holds text.
                    presenter.search(text.toString())
                    if (!text.isNullOrEmpty()) {
                        binding.clearIcon.show()
                    } else {
                        binding.clearIcon.hide()
                    }
                }
                override fun afterTextChanged(editable: Editable?) = Unit
            })
            clearIcon.setOnClickListener(::onClearClick)
        }
    }

    private fun onClearClick(view: View?) {
        // Empty text triggers onTextChanged, so this also runs an empty search and hides the clear
        // icon.
        binding.searchInput.setText("")
    }

    private fun onBackButtonClick(view: View?) {
        dismissDialog()
    }

    private fun selectCity(cityId: Int) {
        presenter.selectCity(cityId)
    }

    fun dismissDialog() {
        presenter.close()
    }

    @ProvidePresenter
    fun providePresenter(): SelectCityPresenter {
        // Falls back to -1 when newInstance received null and stored no argument.
        presenter.setCurrentCityId(requireArguments().getInt("ARG_CURRENT_SELECTED_CITY_ID", -1))
        return presenter
    }

    override fun setupInsets() {
        super.setupInsets()
        // Adds the status bar height as a top margin so the title is not drawn beneath the status
        // bar.
        binding.selectCityTitle.applyInsetter {
            type(statusBars = true) {
                margin()
            }
        }
    }

    override fun showCities(cities: List<City>) {
        // An empty result clears the list and shows the not-found message; otherwise the adapter
        // receives its own copy.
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

    override fun checkLocationPermission() {
        // If either location permission is already granted, nothing is requested and nothing is
        // opened from here.
        if (!hasLocationPermission()) {
            requestLocationPermission()
        }
    }

    override fun returnCityResult(cityId: Int) {
        // Whoever registered a result listener on the router for this key receives the id, and
        // then the screen is closed.
        router.sendResult("ru.goulash.losossir.bundle.CITY_ID", cityId)
        router.exit()
    }

    private fun hasLocationPermission(): Boolean {
        // Either permission is enough: fine alone, coarse alone or both all count as granted.
        return ContextCompat.checkSelfPermission(
            screenContext, LOCATION_PERMISSION_FINE
        ) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
            screenContext, LOCATION_PERMISSION_COARSE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun onPermissionResult(permissions: Map<String, Boolean>) {
        // The map holds the user's answer for each requested permission, so FINE=false with
        // COARSE=true still opens delivery; if both are denied nothing happens.
        if (permissions[LOCATION_PERMISSION_FINE] == true || permissions[LOCATION_PERMISSION_COARSE] == true) {
            openDelivery(canBack = true)
        }
    }

    private fun requestLocationPermission() {
        // The launcher is registered in onCreate; skip the request if that has not happened yet
        if (::requestPermissionLauncher.isInitialized) {
            requestPermissionLauncher.launch(
                arrayOf(LOCATION_PERMISSION_FINE, LOCATION_PERMISSION_COARSE)
            )
        }
    }

    companion object {
        fun newInstance(selectedCityId: Int?): SelectCityFragment {
            val fragment = SelectCityFragment()
            val args = Bundle(1)
            selectedCityId?.let {
                args.putInt("ARG_CURRENT_SELECTED_CITY_ID", it)
            }
            fragment.arguments = args
            return fragment
        }

        private const val LOCATION_PERMISSION_FINE = Manifest.permission.ACCESS_FINE_LOCATION
        private const val LOCATION_PERMISSION_COARSE = Manifest.permission.ACCESS_COARSE_LOCATION
    }
}

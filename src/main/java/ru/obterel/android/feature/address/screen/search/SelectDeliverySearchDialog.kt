/*
 * Shows a dialog where the user types a query and picks an address from a list, then hands the
 * chosen Address back through the fragment result API and closes. The presenter is injected in
 * onCreate and configured in providePresenter from the arguments that newInstance writes: delivery
 * type ordinal, city id and optional coordinates. Typed text and search-key submits go to the
 * presenter, which answers through showAddresses. Tapping a row in the adapter calls
 * returnAddress.
 */
package ru.obterel.android.feature.address.screen.search

import addresses.Address
import presentation.DeliverySearchView
import adapter.AddressAdapter
import databinding.DialogSelectDeliverySearchBinding
import di.AppComponent
import di.CheckoutComponent
import injection.AddressComponent as DeliverySearchComponent
import location.LocationPoint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.setFragmentResult
import app.base.BaseDialogFragment
import base.viewBinding
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import delivery.DeliveryOption
import ru.obterel.android.R

class SelectDeliverySearchDialog : BaseDialogFragment(), DeliverySearchView {

    @Inject
    @InjectPresenter lateinit var presenter: SelectDeliverySearchPresenter

    private val binding by viewBinding(DialogSelectDeliverySearchBinding::bind)

    override fun getLayoutRes(): Int? = R.layout.dialog_select_delivery_search

    private val peekHeight = 75

    override fun getPeekHeight(): Int = peekHeight

    /**
     * Created on first use; each row click in the adapter goes to returnAddress.
     */
    private val addressAdapter by lazy { AddressAdapter(::returnAddress) }

    override fun onCreate(savedInstanceState: Bundle?) {
        when {
            // Components are checked in this order and the first one present performs injection;
            // if none is present, nothing is injected.
            hasComponent(CheckoutComponent::class.java) -> getComponent(CheckoutComponent::class.java).inject(this)
            hasComponent(DeliverySearchComponent::class.java) -> getComponent(DeliverySearchComponent::class.java).inject(this)
            hasComponent(AppComponent::class.java) -> getComponent(AppComponent::class.java).inject(this)
        }

        // Injection runs before super.onCreate so the presenter field is already set when the base
        // class's onCreate asks providePresenter for it.
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.apply {
            recycler.adapter = addressAdapter
        }

        setupSearchInput()
        // The hint comes from presenter.deliveryType(), so it depends on setup having run in
        // providePresenter.
        updateHint()
    }

    private fun setupSearchInput() {
        binding.searchInput.apply {
            // autofocus
            requestFocus()

            // live text filtering
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Every edit, including deleting text, forwards the whole current text rather
                    // than the changed range.
                    presenter.onSearchTextChanged(s.toString())
                }
            })

            // handle search action
            setOnEditorActionListener { v, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    presenter.onSearchSubmitted(v.text.toString())
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs after the presenter is notified.
                false
            }
        }
    }

    private fun returnAddress(address: Address) {
        // The Address is stored as Serializable under the result key, which a listener registered
        // for that request key receives.
        setFragmentResult(
            "ru.goulash.losossir.request.DELIVERY_ADDRESS",
            Bundle(1).apply {
                putSerializable("ru.goulash.losossir.bundle.DELIVERY_ADDRESS", address)
            }
        )

        // The dialog closes right after publishing, so each pick yields one result.
        dismiss()
    }

    private fun updateHint() {
        binding.searchInput.setHint(
            when (presenter.deliveryType()) {
                // Only SELF gets the point-search hint; any other value gets the address-search
                // hint.
                DeliveryOption.DeliveryType.SELF -> R.string.deliveryPoint_searchHint
                else -> R.string.deliveryAddress_searchHint
            }
        )
    }

    @ProvidePresenter
    fun providePresenter(): SelectDeliverySearchPresenter {
        // Without arguments, setup is skipped. Missing keys read as defaults, so when newInstance
        // got a null coordinate, LocationPoint is built from 0.0 and 0.0.
        arguments?.let {
            presenter.setup(
                it.getInt("delivery_type"),
                it.getInt("current_city_id"),
                LocationPoint(
                    it.getDouble("current_location_lat"),
                    it.getDouble("current_location_lng")
                )
            )
        }

        return presenter
    }


    override fun showAddresses(addresses: List<Address>) {
        binding.apply {
            // The placeholder appears only when the query is non-empty and returns nothing; an
            // empty result for an empty field keeps the list area visible.
            val shouldShowPlaceholder =
                addresses.isEmpty() && searchInput.text?.isNotEmpty() == true

            nestedScroll.visibility = when (shouldShowPlaceholder) {
                true -> View.GONE
                else -> View.VISIBLE
            }

            placeholder.visibility = when (shouldShowPlaceholder) {
                true -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Items are replaced even when the placeholder is shown, so the list never keeps stale
        // rows.
        addressAdapter.setItems(addresses)
    }

    companion object Factory {
        fun newInstance(
            deliveryTypeOrdinal: Int,
            currentCityId: Int,
            currentLocationLat: Double?,
            currentLocationLng: Double?
        ) = SelectDeliverySearchDialog().apply {
            arguments = Bundle().apply {
                putInt("delivery_type", deliveryTypeOrdinal)
                putInt("current_city_id", currentCityId)

                // Coordinates are written only as a pair; if one of them is null, both are left
                // out.
                if (currentLocationLat != null && currentLocationLng != null) {
                    putDouble("current_location_lat", currentLocationLat)
                    putDouble("current_location_lng", currentLocationLng)
                }
            }
        }
    }
}

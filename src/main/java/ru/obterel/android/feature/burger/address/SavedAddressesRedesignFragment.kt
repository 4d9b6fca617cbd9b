/*
 * Shows the saved addresses in a vertical list fed by SavedAddressesPresenter through the
 * AddressesView callbacks, with a loading overlay and an empty state. Tapping a row opens
 * EditAddressesDialog in this fragment's child fragment manager and listens there for its result.
 * A true flag means the address was removed, so the presenter deletes it by id and a short message
 * is shown, while false triggers a reload. Swipe gestures go to SwipeCallback through
 * ItemTouchHelper.
 */
package ru.obterel.android.feature.burger.address

import android.widget.Toast
import databinding.FragmentSavedAddressesBinding
import di.ActivityComponent
import extensions.handleAccessibility
import extensions.hide
import extensions.show
import notification.Messenger
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment2
import base.viewBinding
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import model.Address
import ru.obterel.android.R
import ru.obterel.android.feature.burger.address.dialog.edit.EditAddressesDialog
import com.github.terrakok.cicerone.Router

class SavedAddressesRedesignFragment : BaseFragment2(), AddressesView {

    @Inject
    @InjectPresenter
    lateinit var presenter: SavedAddressesPresenter

    @Inject
    lateinit var router: Router

    private val binding: FragmentSavedAddressesBinding by viewBinding(
        FragmentSavedAddressesBinding::bind
    )

    /**
     * Built on first use in setupViews and kept for the fragment's lifetime; a tap on a row
     * reaches showEditDialog with that row's Address.
     */
    private val adapter by lazy {
        AddressesAdapter(::showEditDialog)
    }

    private fun handleBack(view: View) {
        router.exit()
    }

    private fun onEditResult(
        item: Address,
        requestKey: String,
        result: Bundle
    ) {
        // The dialog posts true after a removal and false after a save, so the false branch
        // refreshes the list to show the edited values.
        if (result.getBoolean(EditAddressesDialog.RESULT_KEY)) {
            presenter.delete(item.id)
            Messenger.showMessage(this, getString(R.string.hamburger_banner_deleted_address), Toast.LENGTH_SHORT)
        } else {
            presenter.load()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the lateinit presenter and router are set
        // before base setup can reach providePresenter.
        getComponent(ActivityComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun getLayoutId(): Int? = R.layout.fragment_saved_addresses

    override fun setupAccessibility() {
        super.setupAccessibility()
        binding.toolbarTitle.handleAccessibility { it.isHeading = true }
        binding.addresses.handleAccessibility { it.className = RecyclerView::class.java.name }
    }

    @ProvidePresenter
    fun providePresenter(): SavedAddressesPresenter {
        return presenter
    }

    override fun onAddressesLoaded(
        addresses: List<Address>,
        updatePosition: Int?
    ) {
        // The whole list is replaced; updatePosition, when given, additionally refreshes that one
        // row.
        adapter.setItems(addresses.toMutableList())
        if (updatePosition != null) {
            adapter.notifyItemChanged(updatePosition)
        }
        if (addresses.isEmpty()) {
            showEmptyState()
        }
    }

    override fun onItemChanged(position: Int) {
        adapter.notifyItemChanged(position)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        binding.apply {
            if (isLoading) {
                loading.root.show()
                loading.progress.start()
            } else {
                loading.root.hide()
                loading.progress.stop()
            }
        }
    }

    private fun setupViews() {
        binding.apply {
            toolbarTitle.setOnClickListener { handleBack(it) }
            addresses.adapter = this@SavedAddressesRedesignFragment.adapter
            addresses.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            ItemTouchHelper(SwipeCallback(this@SavedAddressesRedesignFragment, requireContext()))
                .attachToRecyclerView(addresses)
        }
    }

    private fun showEditDialog(item: Address) {
        // Registered on childFragmentManager because that is the dialog's parent manager, where
        // its setFragmentResult lands; a new listener for the same key replaces the old one, so
        // the captured item is always the one last tapped.
        childFragmentManager.setFragmentResultListener(EDIT_ADDRESSES_REQUEST_KEY, this) { requestKey, result ->
            onEditResult(item, requestKey, result)
        }
        val dialog = EditAddressesDialog.Factory.newInstance(item)
        dialog.show(childFragmentManager, EDIT_ADDRESSES_TAG)
    }

    private fun showEmptyState() {
        binding.emptyState.root.show()
    }

    companion object {
        /**
         * Must equal the request key EditAddressesDialog posts its result under, or onEditResult
         * never fires.
         */
        private const val EDIT_ADDRESSES_REQUEST_KEY =
            "ru.goulash.losossir.edit_address.request_key"
        private const val EDIT_ADDRESSES_TAG =
            "EDIT_ADDRESSES_DIALOG"
    }
}

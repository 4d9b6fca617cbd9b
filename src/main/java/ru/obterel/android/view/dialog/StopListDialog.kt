/*
 * Dialog that lists stop-list items under a title with two buttons, driven by a Moxy presenter
 * through the StopListView callbacks. In onCreate, injection comes from the first component found,
 * before super.onCreate. Each show method reuses the same two buttons with its own texts and click
 * handlers. Some answers go to the presenter, and others call the result listener directly. The
 * result listener has to be set before onStart, or the dialog dismisses itself. finishWithResult
 * passes the presenter's result to that listener and then closes the dialog.
 */
package ru.obterel.android.view.dialog

import adapters.StopListAdapter
import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseDialogFragment
import base.viewBinding
import databinding.FragmentStopListBinding
import di.AppComponent
import di.CatalogComponent
import di.CheckoutComponent
import entities.StopListItem
import entities.StopListMessage
import model.CartItemModel
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import mvp.StopListView
import ru.obterel.android.R
import ru.obterel.android.presenter.StopListPresenter

class StopListDialog : BaseDialogFragment(), StopListView {

    /**
     * Dagger sets this field. providePresenter hands the same instance to Moxy after loading it
     * with data from the arguments.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: StopListPresenter

    /**
     * This is a plain field, so a dialog rebuilt by the system starts with null here and onStart
     * closes it.
     */
    private var resultListener: ((Boolean) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    override fun getLayoutRes(): Int? = R.layout.fragment_stop_list
    private val binding by viewBinding(FragmentStopListBinding::bind)

    override fun getPeekHeight() = 75

    /**
     * Starts empty. updateItems fills it later, and setupList attaches this same instance to the
     * list.
     */
    private var adapter = StopListAdapter(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The first matching component wins, checked in this order: catalog, checkout, app.
        // Injection runs before super.onCreate, so the presenter field is already assigned by
        // then.
        when {
            hasComponent(CatalogComponent::class.java) -> {
                getComponent(CatalogComponent::class.java).inject(this)
            }
            hasComponent(CheckoutComponent::class.java) -> {
                getComponent(CheckoutComponent::class.java).inject(this)
            }
            hasComponent(AppComponent::class.java) -> {
                getComponent(AppComponent::class.java).inject(this)
            }
            else -> {
                throw IllegalStateException("Unknown component StopListDialog")
            }
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The dismiss listener runs on every dismissal, both from finishWithResult and from
        // onStart when no result listener is set.
        onDismissListener?.invoke()
        super.onDismiss(dialog)
    }

    override fun onStart() {
        super.onStart()
        if (resultListener == null) {
            dismiss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupList()
    }

    fun setResultListener(listener: (Boolean) -> Unit) {
        resultListener = listener
    }

    private fun updateItems(items: List<StopListItem>?) {
        when {
            // For null or empty input the list is hidden and the adapter keeps its previous items.
            items.isNullOrEmpty() -> binding.rvPositions.visibility = View.GONE
            else -> {
                binding.rvPositions.visibility = View.VISIBLE
                adapter.setItems(items)
            }
        }
    }

    override fun setProgressVisible(value: Boolean) {
        binding.pbLayout.root.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun showStopList(
        items: List<StopListItem>,
        title: String,
        okText: String,
        cancelText: String
    ) {
        with(binding) {
            btnCancel.text = okText
            btnAccept.text = cancelText
            btnCancel.visibility = View.VISIBLE
            btnAccept.visibility = View.VISIBLE
            tvTitle.text = title
            btnCancel.setOnClickListener(::onYesClick)
            btnAccept.setOnClickListener(::onNoClick)
        }
        updateItems(items)
    }

    override fun showUnavailableItems(items: List<StopListItem>) {
        with(binding) {
            btnCancel.text = getString(R.string.clear_basket)
            btnAccept.text = getString(R.string.cancel)
            btnCancel.visibility = View.VISIBLE
            btnAccept.visibility = View.VISIBLE
            // Reads the title from the first item, so it needs at least one item. When that title
            // is null, it falls back to the generic unavailable-items string.
            val fallbackTitle = items[0].title()
                ?: getString(R.string.catalog_unavailable_items_title)
            tvTitle.text = fallbackTitle
            btnCancel.setOnClickListener(::onOkClick)
            btnAccept.setOnClickListener(::onCancelClick)
        }
        updateItems(items)
    }

    override fun showItemsWithMessage(items: List<StopListItem>, mes: StopListMessage) {
        with(binding) {
            btnCancel.setText(R.string.yes)
            btnAccept.setText(R.string.no)
            btnCancel.visibility = View.VISIBLE
            btnAccept.visibility = View.VISIBLE
            tvTitle.text = mes.text()
            // The lambda captures the message so that the presenter receives its item id.
            btnCancel.setOnClickListener { onRemoveItemClick(mes, it) }
            btnAccept.setOnClickListener(::onAcceptAllClick)
        }
        updateItems(items)
    }

    override fun finishWithResult(isNavigateToMenu: Boolean) {
        // Needs a result listener to be set, because the !! throws otherwise.
        resultListener!!.invoke(isNavigateToMenu)
        dismiss()
    }

    private fun onOkClick(view: View) {
        presenter.onAnswer(isContinue = true, removeUnavailableItems = false)
    }

    private fun onCancelClick(view: View) {
        presenter.onAnswer(isContinue = false, removeUnavailableItems = false)
    }

    private fun onYesClick(view: View) {
        // Reports the result straight to the listener without going through the presenter or
        // dismissing.
        resultListener!!.invoke(true)
    }

    private fun onNoClick(view: View) {
        resultListener!!.invoke(false)
    }

    private fun onRemoveItemClick(mes: StopListMessage, view: View) {
        presenter.removeItem(mes.itemId())
    }

    private fun onAcceptAllClick(view: View) {
        presenter.onAnswer(isContinue = true, removeUnavailableItems = true)
    }

    private fun setupList() {
        with(binding.rvPositions) {
            layoutManager = LinearLayoutManager(activity)
            isNestedScrollingEnabled = false
            adapter = this@StopListDialog.adapter
        }
        // Returns true for the back key on both key down and key up, so back is consumed and never
        // cancels the dialog. All other keys pass through.
        dialog?.setOnKeyListener { _, keyCode, _ ->
            isBackKey(keyCode)
        }
    }

    private fun isBackKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    @ProvidePresenter
    fun providePresenter(): StopListPresenter {
        // Without arguments, the presenter is returned with no data. Each key must be present,
        // because the !! throws otherwise, and every parcelable in the array is cast to
        // CartItemModel.
        arguments?.let { args ->
            val title = args.getString("ru.goulash.losossir.STOP_LIST_TITLE")!!
            val positions = args.getParcelableArray("ru.goulash.losossir.STOP_LIST_ITEMS")!!
                .map { it as CartItemModel }
            val okText = args.getString("ru.goulash.losossir.CATALOG_STOP_LIST_OK")!!
            val cancelText = args.getString("ru.goulash.losossir.STOP_LIST_CANCEL")!!
            presenter.setData(title, positions, okText, cancelText)
        }
        return presenter
    }
}

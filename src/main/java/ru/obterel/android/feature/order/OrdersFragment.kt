/*
 * Shows the user's orders as a list of text rows and opens an order's screen when a row is tapped.
 * In onViewCreated it wires the toolbar to exit through the parent's router, builds a
 * TextRowsAdapter that formats each ShopApi.Order, then fetches the orders with the stored bearer
 * token and passes them to the adapter. The parent fragment must be a BaseFragment, or the casts
 * in both click handlers throw ClassCastException. onDestroyView clears the pending request.
 */
package ru.obterel.android.feature.order

import adapters.TextRowsAdapter
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import ru.obterel.android.AppRouter
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import ru.obterel.android.network.ShopApi
import schedulers.io

class OrdersFragment : Fragment(R.layout.fragment_orders) {

    /**
     * This getter runs on every access and goes through requireActivity, so it works only while
     * the fragment is attached to an activity.
     */
    private val component get() = (requireActivity().application as ObterelApplication).component
    /**
     * Cleared rather than disposed in onDestroyView, so the same container can take new requests
     * when the view is created again.
     */
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.requireViewById<View>(R.id.toolbar).setOnClickListener { (parentFragment as BaseFragment).router.exit() }
        // The second lambda opens the order screen with true and the order id as a string; the
        // first lambda formats the row text.
        val adapter = TextRowsAdapter<ShopApi.Order>(emptyList(), {
            // The row joins the number formatted with current_order_number, the status name and
            // the total truncated to Int, so a total of 1299.9 shows as 1299.
            getString(R.string.order_row, getString(R.string.current_order_number, it.number), it.statusName, it.total.toInt())
        }) { (parentFragment as BaseFragment).router.navigateTo(AppRouter.orderScreen(true, it.orderId.toString())) }
        view.requireViewById<RecyclerView>(R.id.orders).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }
        // The token is read once, when the view is created; the response replaces the adapter's
        // rows through setItems.
        disposables.add(component.shopApi().orders("Bearer ${component.credentialStore().token}").io().subscribe(adapter::setItems) {})
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}

/*
 * Shows one order's details and the actions its status allows. Each load fetches the order with
 * the stored token and writes a text summary. It shows the courier button while the order is
 * delivering, tips once it is delivered, and rating when it is delivered and not yet rated. A
 * result from the rating sheet, shown as a child fragment, triggers a reload so the rate button
 * hides.
 */
package ru.obterel.android.feature.order

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import app.base.BaseFragment
import io.reactivex.rxjava3.disposables.CompositeDisposable
import ru.obterel.android.AppRouter
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import ru.obterel.android.feature.order.rating.RatingOrderRedesignFragment
import ru.obterel.android.network.ShopApi
import schedulers.io

class OrderDetailsFragment : Fragment(R.layout.fragment_order_details) {

    private val component get() = (requireActivity().application as ObterelApplication).component
    private val orderNumber get() = requireArguments().getString(ARG_ORDER_NUMBER)!!
    /**
     * Requires the parent to be a BaseFragment; all navigation goes through its router.
     */
    private val router get() = (parentFragment as BaseFragment).router
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.requireViewById<View>(R.id.toolbar).setOnClickListener { router.exit() }
        // Bound to viewLifecycleOwner, so it stops listening when the view is destroyed.
        childFragmentManager.setFragmentResultListener(RatingOrderRedesignFragment.REQUEST_KEY, viewLifecycleOwner) { _, _ -> load() }
        load()
    }

    private fun load() {
        // Errors are ignored, leaving the previous contents on screen.
        disposables.add(component.shopApi().order("Bearer ${component.credentialStore().token}", orderNumber).io().subscribe(::show) {})
    }

    private fun show(order: ShopApi.Order) {
        val view = requireView()
        // Lines are the number, the status, one line per item as name × count, the total as an
        // integer (toInt drops the fraction, so 499.9 shows as 499), and the address, which
        // listOfNotNull drops when it is null.
        view.requireViewById<TextView>(R.id.info).text = (listOf(getString(R.string.current_order_number, order.number), order.statusName) +
            order.items.orEmpty().map { "${it.name} × ${it.count}" } + listOfNotNull(getString(R.string.order_total, order.total.toInt()), order.address))
            .joinToString("\n")
        view.requireViewById<View>(R.id.courier).apply {
            isVisible = order.status == "delivering"
            setOnClickListener { router.navigateTo(AppRouter.courier(requireArguments().getBoolean(ARG_MAP_TYPE), orderNumber)) }
        }
        view.requireViewById<View>(R.id.tips).apply {
            isVisible = order.status == "delivered"
            setOnClickListener { router.navigateTo(AppRouter.tips(order.orderId, order.tipTypes.orEmpty())) }
        }
        view.requireViewById<View>(R.id.rate).apply {
            isVisible = order.status == "delivered" && order.rating == null
            setOnClickListener { RatingOrderRedesignFragment.newInstance(order.orderId).show(childFragmentManager, "RatingOrderRedesign") }
        }
    }

    override fun onDestroyView() {
        // clear rather than dispose, because the same fragment can create a new view and add loads
        // again.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        private const val ARG_MAP_TYPE = "ru.goulash.losossir.ARG_MAP_TYPE"
        private const val ARG_ORDER_NUMBER = "ru.goulash.losossir.ARG_ORDER_NUMBER"

        fun newInstance(isUseYandexMap: Boolean, orderNumber: String) = OrderDetailsFragment().apply {
            arguments = bundleOf(ARG_MAP_TYPE to isUseYandexMap, ARG_ORDER_NUMBER to orderNumber)
        }
    }
}

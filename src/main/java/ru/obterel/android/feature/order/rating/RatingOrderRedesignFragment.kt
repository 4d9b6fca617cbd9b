/*
 * A bottom-sheet dialog that lets the user rate an order and posts the rating to the server.
 * newInstance puts the order id and a starting rating into the arguments, and onViewCreated shows
 * that rating on the RatingBar. Tapping Send posts {"rating": value} to rateOrder. On success the
 * dialog publishes an empty fragment result under REQUEST_KEY and dismisses itself; on failure it
 * shows a toast and stays open. The request is kept in sending and disposed when the view is
 * destroyed.
 */
package ru.obterel.android.feature.order.rating

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import io.reactivex.rxjava3.disposables.Disposable
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import schedulers.io

class RatingOrderRedesignFragment : BottomSheetDialogFragment() {

    /**
     * Each tap on Send overwrites this field, so onDestroyView disposes only the latest request.
     */
    private var sending: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_rating_order, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ratingBar = view.requireViewById<RatingBar>(R.id.ratingBar)
        // If the argument is missing, getFloat returns 0f and the bar starts empty.
        ratingBar.rating = requireArguments().getFloat(ARG_RATING)
        view.requireViewById<View>(R.id.send).setOnClickListener {
            val component = (requireActivity().application as ObterelApplication).component
            val rating = JsonObject().apply { addProperty("rating", ratingBar.rating) }
            // The ORDER_ID argument becomes the {id} path segment, and getInt gives 0 if it is
            // absent.
            sending = component.shopApi().rateOrder("Bearer ${component.credentialStore().token}", requireArguments().getInt(ARG_ORDER_ID), rating).io().subscribe({
                // The Bundle is empty, so a listener on REQUEST_KEY learns only that the rating
                // was accepted.
                setFragmentResult(REQUEST_KEY, Bundle())
                // The response can arrive after the host has saved its state, and
                // dismissAllowingStateLoss still closes the dialog in that case.
                dismissAllowingStateLoss()
            }) { Toast.makeText(context, R.string.error_default, Toast.LENGTH_SHORT).show() }
        }
    }

    override fun onDestroyView() {
        sending?.dispose()
        super.onDestroyView()
    }

    companion object {
        const val REQUEST_KEY = "ru.goulash.losossir.RatingOrderRedesign.request_key"
        private const val ARG_ORDER_ID = "ru.goulash.losossir.extra.ORDER_ID"
        private const val ARG_RATING = "ru.goulash.losossir.extra.RATING"

        /**
         * Opens the dialog with a rating of 0f.
         */
        fun newInstance(orderId: Int) = newInstance(orderId, 0f)

        fun newInstance(orderId: Int, rating: Float) = RatingOrderRedesignFragment().apply {
            arguments = bundleOf(ARG_ORDER_ID to orderId, ARG_RATING to rating)
        }
    }
}

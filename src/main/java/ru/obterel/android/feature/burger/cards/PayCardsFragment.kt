/*
 * Screen that lists the user's saved payment cards, read from the user profile, with a remove
 * button on each card. Every request goes through load, which subscribes on the io scheduler and
 * redraws the list from the returned user. So the first fetch and each removal both end in a full
 * redraw of the rows. All subscriptions sit in one CompositeDisposable that is cleared when the
 * view is destroyed.
 */
package ru.obterel.android.feature.burger.cards

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import models.User
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import schedulers.io

class PayCardsFragment : Fragment(R.layout.fragment_pay_cards) {

    private val component get() = (requireActivity().application as ObterelApplication).component
    /**
     * Built on every access, so each request sends the token the credential store holds at that
     * moment.
     */
    private val authorization get() = "Bearer ${component.credentialStore().token}"
    private val disposables = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.requireViewById<View>(R.id.toolbar).setOnClickListener { requireActivity().onBackPressedDispatcher.onBackPressed() }
        load(component.shopApi().user(authorization))
    }

    private fun load(request: Single<User>) {
        // Errors are swallowed, so the list keeps whatever it last showed.
        disposables.add(request.io().subscribe({ show(it.payCards) }, {}))
    }

    private fun show(cards: List<User.PayCard>) {
        val list = requireView().requireViewById<LinearLayout>(R.id.cards)
        // Old rows are removed before new ones are inflated, so a reload does not duplicate cards.
        list.removeAllViews()
        cards.forEach { card ->
            val row = LayoutInflater.from(requireContext()).inflate(R.layout.item_pay_card, list, false)
            row.requireViewById<TextView>(R.id.number).text = getString(R.string.payment_saved_card, card.brand, card.number)
            row.requireViewById<View>(R.id.remove).setOnClickListener { load(component.shopApi().removePayCard(authorization, card.id)) }
            list.addView(row)
        }
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }
}

/*
 * One page of the year-review stories, showing the user's order count, favourite dish and bonuses.
 * Dependencies are injected from the parent AppComponent in onCreate. onViewCreated makes any
 * finger-up anywhere on the page advance the parent's pager, then calls restart. restart reloads
 * the review through yearReview and fills three text views; the one loading request is replaced on
 * each restart and disposed together with the view.
 */
package ru.obterel.android.feature.user_year_review.flow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import credentials.CredentialStore
import di.AppComponent
import di.parentComponent
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import ru.obterel.android.R
import ru.obterel.android.feature.catalog.stories.BannerFragment
import ru.obterel.android.network.ShopApi
import schedulers.io

class UserYearReviewFragment : Fragment() {

    @Inject
    lateinit var api: ShopApi

    @Inject
    lateinit var credentialStore: CredentialStore

    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate; the !! throws if no AppComponent is found.
        parentComponent(AppComponent::class.java)!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_user_year_review, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Returning true consumes every touch, so the page acts only on ACTION_UP. The parent must
        // implement BannerFragment.BannerFragmentListener, or the cast throws.
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) (parentFragment as BannerFragment.BannerFragmentListener).showNextPage()
            true
        }
        restart()
    }

    fun restart() {
        // Does nothing while no view exists, that is, before onViewCreated or after onDestroyView.
        val view = view ?: return
        // Cancels the earlier load, so an older response cannot overwrite newer text.
        loading?.dispose()
        // getQuantityString picks the plural form from ordersCount, so 1 and 5 can use different
        // wording.
        loading = api.yearReview("Bearer ${credentialStore.token}")
            .io()
            .subscribe({ review ->
                view.requireViewById<TextView>(R.id.yearOrders).text = resources.getQuantityString(R.plurals.year_review_orders, review.ordersCount, review.ordersCount)
                // A null favouriteDish clears the text.
                view.requireViewById<TextView>(R.id.yearDish).text = review.favouriteDish?.let { getString(R.string.year_review_dish, it) }
                view.requireViewById<TextView>(R.id.yearBonuses).text = getString(R.string.year_review_bonuses, review.bonuses)
            }, {})
    }

    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }

    companion object {
        const val PAGE_ID = 0

        fun getPreviewFilePath(): String = "android.resource://ru.goulash.losossir/drawable/year_review_preview"
    }
}

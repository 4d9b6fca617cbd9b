/*
 * Shows one promo page as a story-style banner with a progress bar that advances it automatically.
 * A main-looper Handler runs the tick every TICK_MS, adding to elapsed and filling the bar until
 * DURATION_MS. At that point it asks the parent fragment, which must implement
 * BannerFragmentListener, for the next page. Releasing a tap on the left third goes back,
 * releasing it elsewhere goes forward, and the close button closes the banners. onResume and
 * onPause start and stop the ticking, and restart also resets elapsed. The page content loads once
 * per view, and the load is disposed with the view.
 */
package ru.obterel.android.feature.catalog.stories

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import di.AppComponent
import di.parentComponent
import io.reactivex.rxjava3.disposables.Disposable
import javax.inject.Inject
import ru.obterel.android.R
import ru.obterel.android.network.ShopApi
import schedulers.io

class BannerFragment : Fragment() {

    /**
     * Callbacks the parent fragment must provide; the listener property casts parentFragment and
     * throws if it does not implement this.
     */
    interface BannerFragmentListener {
        fun showNextPage()
        fun showPreviousPage()
        fun closeBanners()
    }

    @Inject
    lateinit var api: ShopApi

    private val listener get() = parentFragment as BannerFragmentListener
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            elapsed += TICK_MS
            // Percent of the duration; for example 2500 ms elapsed of 5000 gives 50. Nothing is
            // drawn while there is no view.
            view?.requireViewById<ProgressBar>(R.id.bannerProgress)?.progress = (elapsed * 100 / DURATION_MS).toInt()
            // Rescheduling stops once the duration is reached, so the next page is requested once
            // per run; otherwise the tick reposts itself.
            if (elapsed >= DURATION_MS) listener.showNextPage() else handler.postDelayed(this, TICK_MS)
        }
    }
    private var elapsed = 0L
    private var loading: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        parentComponent(AppComponent::class.java)!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_banner, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.requireViewById<View>(R.id.bannerClose).setOnClickListener { listener.closeBanners() }
        // Consumes every touch; only the release picks the direction, so a held press does not
        // switch pages.
        view.setOnTouchListener { v, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                if (event.x < v.width / 3f) listener.showPreviousPage() else listener.showNextPage()
            }
            true
        }
        loading = api.promoPage(requireArguments().getInt(PAGE_ID))
            .io()
            .subscribe({ page ->
                view.requireViewById<TextView>(R.id.bannerTitle).text = page.title
                view.requireViewById<TextView>(R.id.bannerText).text = page.text
            }, {})
    }

    fun restart() {
        // Resets progress to zero before rescheduling, so the page replays from the start.
        elapsed = 0
        resume()
    }

    fun resume() {
        // Removing first keeps only one pending tick, so repeated resume calls do not speed up the
        // bar.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, TICK_MS)
    }

    fun pause() = handler.removeCallbacks(tick)

    override fun onResume() {
        super.onResume()
        resume()
    }

    override fun onPause() {
        pause()
        super.onPause()
    }

    override fun onDestroyView() {
        loading?.dispose()
        super.onDestroyView()
    }

    companion object {
        private const val PAGE_ID = "ru.goulash.losossir.extra.PROMO_PAGE"
        const val DURATION_MS = 5000L
        private const val TICK_MS = 100L

        fun newInstance(pageId: Int) = BannerFragment().apply { arguments = Bundle().apply { putInt(PAGE_ID, pageId) } }
    }
}

/*
 * Hosts a swipeable pager of banner pages whose ids come from the fragment arguments; a Moxy
 * presenter, injected by Dagger and then configured in providePresenter, decides which pages to
 * show and drives the view through the interface methods below. While pages scroll, a page-change
 * callback pauses the current BannerFragment, resumes it when the pager comes to rest, and
 * restarts a page when it becomes selected. Moving back from the first page or forward past the
 * last one leaves the screen through the router.
 */
package ru.obterel.android.feature.catalog.stories

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.base.BaseFragment2
import base.viewBinding
import di.AppComponent
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import com.github.terrakok.cicerone.Router
import pager.BannersPagerView
import pager.findCurrentFragment
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentBannerPagerBinding
import ru.obterel.android.feature.user_year_review.flow.UserYearReviewFragment
import transformer.LtrPageTransformer
import transformer.RtlPageTransformer

/**Вью с баннерами */
class BannerPagerFragment : BaseFragment2(), BannersPagerView,
    BannerFragment.BannerFragmentListener {

    private val binding: FragmentBannerPagerBinding by viewBinding(
        viewBinder = FragmentBannerPagerBinding::bind,
        viewDestroyed = { binding ->
            with(binding) {
                // Unregisters the callback when the view is destroyed; a new callback is created
                // and registered in every onViewCreated.
                viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
            }
        },
    )

    private lateinit var pageChangeCallback: ViewPager2.OnPageChangeCallback

    //region Presenters
    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var presenter: BannersPagerPresenter
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so router and presenter are set before the base
        // class starts its own setup.
        getComponent(AppComponent::class.java).inject(this)

        super.onCreate(savedInstanceState)
    }

    @ProvidePresenter
    fun providePresenter(): BannersPagerPresenter {
        val args = requireArguments()
        // Missing arguments give Int.MIN_VALUE as the selected id and an empty id array;
        // newInstance writes both keys or neither.
        val selectedPageId = args.getInt(EXTRA_PROMO_PAGE, Int.MIN_VALUE)
        val pageIds = args.getIntArray(EXTRA_PROMO_PAGE_ARRAY) ?: IntArray(0)

        presenter.setup(
            selectedPageId = selectedPageId,
            pageIds = pageIds,
        )
        return presenter
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        binding.viewPager.setPageTransformer(createPageTransformer())
        pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
            // Held per callback instance, so it starts again at NO_POSITION after each view
            // recreation.
            private var lastPosition: Int = RecyclerView.NO_POSITION
            override fun onPageScrollStateChanged(state: Int) {
                // Only BannerFragment pages are paused or resumed; for any other page type the
                // safe cast gives null and nothing happens.
                val fragment = binding.viewPager.findCurrentFragment(childFragmentManager) as? BannerFragment
                when (state) {
                    ViewPager2.SCROLL_STATE_IDLE -> {
                        // ViewPager stopped and it is no longer settling or dragging
                        fragment?.resume()
                    }
                    ViewPager2.SCROLL_STATE_DRAGGING -> {
                        // User is actively swiping pages
                        fragment?.pause()
                    }
                    ViewPager2.SCROLL_STATE_SETTLING -> {
                        // Pager is settling to its final position
                        fragment?.pause()
                    }
                    else -> {
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                val fragment = binding.viewPager.findCurrentFragment(childFragmentManager)
                // Reselecting the same position does nothing. A BannerFragment is restarted on
                // every new selection, including the first one; a UserYearReviewFragment is
                // skipped on the first selection, while lastPosition is still NO_POSITION, and
                // restarted on later ones.
                if (lastPosition != position) {
                    if (fragment is UserYearReviewFragment) {
                        if (lastPosition != RecyclerView.NO_POSITION) {
                            fragment.restart()
                        }
                    } else if (fragment is BannerFragment) {
                        fragment.restart()
                    }
                    lastPosition = position
                }
            }
        }
        binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
    }

    private fun createPageTransformer(): ViewPager2.PageTransformer {
        val isRtl =
            requireContext().resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        return if (isRtl) RtlPageTransformer() else LtrPageTransformer()
    }

    //region View interface
    override fun closeBanners() {
        router.exit()
    }

    override fun setCurrentPage(
        startIdx: Int,
        smoothScroll: Boolean,
    ) {
        binding.viewPager.setCurrentItem(
            startIdx,
            smoothScroll,
        )
    }

    override fun showPages(pageIdArray: IntArray) {
        with(binding.viewPager) {
            // Each call installs a fresh adapter, replacing all pages with the given ids.
            adapter = BannerPagerAdapter(
                fragment = this@BannerPagerFragment,
                pageIdArray = pageIdArray,
            )
        }
    }

    override fun showPreviousPage() {
        // Example: at item 0 the index becomes -1, so the screen exits instead of paging back.
        val currentIndex = binding.viewPager.currentItem - 1
        if (currentIndex < 0) {
            router.exit()
        } else {
            binding.viewPager.currentItem = currentIndex
        }
    }

    override fun showNextPage() {
        val currentIndex = binding.viewPager.currentItem + 1
        // Example: with 3 pages and item 2 showing, the index becomes 3, equals itemCount and the
        // screen exits; showPages must already have set the adapter.
        if (currentIndex == binding.viewPager.adapter!!.itemCount) {
            router.exit()
        } else {
            binding.viewPager.setCurrentItem(currentIndex)
        }
    }

    override fun getLayoutId(): Int? = R.layout.fragment_banner_pager

    //endregion
    companion object {

        private const val EXTRA_PROMO_PAGE = "ru.goulash.losossir.extra.PROMO_PAGE"
        private const val EXTRA_PROMO_PAGE_ARRAY = "ru.goulash.losossir.extra.PROMO_PAGE_ARRAY"

        fun newInstance(
            pageId: Int?,
            pageIdArray: IntArray?,
        ): BannerPagerFragment = BannerPagerFragment().apply {
            val bundle = Bundle()
            if (pageId != null && pageIdArray != null) {
                bundle.putInt(EXTRA_PROMO_PAGE, pageId)
                bundle.putIntArray(EXTRA_PROMO_PAGE_ARRAY, pageIdArray)
            }
            arguments = bundle
        }
    }
}

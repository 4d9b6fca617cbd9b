/*
 * Runs a stories-style onboarding: a ViewPager of OnboardingPageFragment pages paired with a
 * StoriesProgressView that advances every 10 seconds per page. Pages are built from two argument
 * flags, and the story index and page index are kept equal in both directions: page selection
 * selects the story, and story callbacks move the pager. A touch listener turns short taps on the
 * right or left fifth of the pager into page moves and pauses progress while the finger is down.
 * Finishing by any route (progress complete, next on the last page, tap past the end, skip)
 * replaces the screen with the launch screen through appRouter.
 */
package onboarding.tutorial

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.updatePadding
import androidx.viewpager.widget.ViewPager
import app.base.BaseFragment2
import base.viewBinding
import di.TutorialInjector
import com.github.terrakok.cicerone.Router
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentTutorialFlowBinding
import ru.obterel.android.view.component.stories.StoriesProgressView
import util.applyInsets
import java.util.Date
import javax.inject.Inject
import moxy.MvpView
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class TutorialFlowFragment : BaseFragment2(), MvpView {

    private val binding by viewBinding(FragmentTutorialFlowBinding::bind)
    /**
     * Nullable because it is only created in onViewCreated; the listeners read its count to find
     * the last page.
     */
    private var adapter: OnboardingPagerAdapter? = null

    /**
     * All navigation out of the tutorial in this class goes through this router.
     */
    @Inject
    lateinit var appRouter: Router

    @Inject
    lateinit var router: Router

    @Inject
    @InjectPresenter
    lateinit var tutorialPresenter: TutorialPresenter

    /**
     * Hands the Dagger-injected presenter to Moxy instead of letting it build its own instance.
     */
    @ProvidePresenter
    fun providePresenter() = tutorialPresenter

    override fun getLayoutId() = R.layout.fragment_tutorial_flow

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the injected fields, including the presenter
        // returned by providePresenter, exist before the base class's onCreate runs.
        getComponent(TutorialInjector::class.java).inject(this)
        shouldRetainState = false
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called on every view creation, so recreating the view notifies the presenter again.
        tutorialPresenter.onScreenOpened()
        applyWindowInsets()
        val fragments = buildPages()
        // Pages are children of this fragment, hence childFragmentManager; also() attaches the
        // adapter and keeps the reference in one step.
        adapter = OnboardingPagerAdapter(childFragmentManager, fragments).also(binding.pager::setAdapter)
        // The story count equals the page count so story i and page i stay the same index; each
        // story lasts 10000 ms.
        binding.storiesProgress.setStoriesCount(fragments.count())
        binding.storiesProgress.setStoryDuration(10000L)
        binding.storiesProgress.startStories()
        binding.pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) =
                Unit

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Checks currentItem rather than the scroll position; if the adapter is null the
                // comparison with null is false and the label stays all_next.
                if (binding.pager.currentItem == adapter?.count?.minus(1)) binding.next.setText(
                    getString(R.string.all_ready)
                )
                else binding.next.setText(getString(R.string.all_next))
            }

            override fun onPageSelected(position: Int) {
                // Keeps the progress bar on the page the user swiped to.
                binding.storiesProgress.selectStory(position)
            }
        })

        binding.next.setOnClickListener {
            // Example: with 5 pages, currentItem 4 is not below 4, so the button leaves the
            // tutorial instead of paging.
            if (binding.pager.currentItem < adapter!!.count - 1) binding.pager.currentItem =
                binding.pager.currentItem + 1 else navigateToLaunch()
        }

        binding.storiesProgress.setStoriesListener(object : StoriesProgressView.StoriesListener {
            // Fires when every story has run out, ending the tutorial the same way as skip.
            override fun onComplete() = navigateToLaunch()

            override fun onPrevious() {
                val previous = binding.pager.currentItem - 1
                binding.pager.currentItem = previous
            }

            override fun onNext() {
                val next = binding.pager.currentItem + 1
                binding.pager.setCurrentItem(next, true)
            }
        })

        // Classifies touches on the pager into short taps and everything else; drags still reach
        // the pager because every path returns false.
        binding.pager.setOnTouchListener(object : View.OnTouchListener {
            // Maximum movement, in pixels on each axis, for a release to still count as a tap.
            private val threshold = 50
            // Null until the first ACTION_DOWN; see the fallback at the duration check.
            private var downTime: Long? = null
            private var downX = 0F
            private var downY = 0F

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downTime = Date().time
                        downX = event.x
                        downY = event.y
                        // Progress stays paused until ACTION_UP, which resumes it unless the tap
                        // changes the page or leaves the flow.
                        binding.storiesProgress.pause()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        binding.storiesProgress.pause()
                        // Returning false lets the pager handle the drag while progress remains
                        // paused.
                        return false
                    }

                    MotionEvent.ACTION_UP -> {
                        // Example: downX 300 and release at 340 gives 250 < 340 < 350, a tap;
                        // release at 360 fails the check and only resumes progress.
                        val thresholdXConditionFlag = downX + threshold > event.x &&
                                downX - threshold < event.x
                        val thresholdYConditionFlag = downY + threshold > event.y &&
                                downY - threshold < event.y

                        if (thresholdXConditionFlag && thresholdYConditionFlag) {
                            // If downTime is null the fallback 0 makes the duration huge, so the
                            // release is not treated as a tap; taps must last under 1000 ms.
                            val tapDuration = Date().time - (downTime ?: 0L)
                            if (tapDuration < 1000) {
                                val itemPosition = binding.pager.currentItem
                                val width = resources.displayMetrics.widthPixels
                                // Example: a 1080 px wide display gives tapRange 216, so downX
                                // above 864 goes forward, below 216 goes back, and the middle only
                                // resumes.
                                val tapRange = width / 5

                                if (downX > tapRange * 4) {
                                    val nextItem = (itemPosition + 1)
                                    // The elvis binds before ==, so this compares nextItem with
                                    // the count, or with 0 when there is no adapter; equality
                                    // means the tap came on the last page.
                                    if (nextItem == adapter?.count ?: 0) {
                                        navigateToLaunch()
                                        return false
                                    }

                                    binding.pager.setCurrentItem(nextItem, true)
                                } else if (downX < tapRange) {
                                    val previousItem = (itemPosition - 1)
                                    // On the first page there is nothing to go back to, so the tap
                                    // just resumes progress.
                                    if (binding.pager.currentItem == 0) {
                                        binding.storiesProgress.resume()
                                        return false
                                    }

                                    // Progress is not resumed here; onPageSelected calls
                                    // selectStory with the new position instead.
                                    binding.pager.setCurrentItem(previousItem, true)
                                } else {
                                    binding.storiesProgress.resume()
                                }

                                return false
                            }
                        }

                        // Reached by a release that moved too far or was held too long.
                        binding.storiesProgress.resume()
                    }
                }

                return false
            }
        })
        // Skip leaves at once from any page.
        binding.skip.setOnClickListener {
            navigateToLaunch()
        }
    }

    /**
     * Order is welcome, products, optional bonus, optional referral, ready, giving 3 to 5 pages. A
     * missing key defaults to true, but with no arguments at all the null comparison is false and
     * both optional pages are omitted.
     */
    private fun buildPages(): MutableList<OnboardingPageFragment> {
        return mutableListOf<OnboardingPageFragment>().apply {
            add(
                OnboardingPageFragment.newInstance(
                    onboardingLayout = R.layout.view_page_welcome,
                    titlePart1 = R.string.all_onboarding_welcome_message_title_for,
                    titlePart2 = R.string.all_onboarding_welcome_message_title_you
                )
            )

            // page 2 always exists
            add(
                OnboardingPageFragment.newInstance(
                    onboardingLayout = R.layout.view_page_products,
                    titlePart1 = R.string.all_onboarding_product_title_choice,
                    titlePart2 = R.string.all_onboarding_product_title_comfort
                )
            )

            // optionally include bonus program page (added before referral page)
            if (arguments?.getBoolean(HAS_BONUS_PROGRAM, true) == true) {
                // Bonus and referral pages color the first title part; every other page colors the
                // second.
                add(
                    OnboardingPageFragment.newInstance(
                        onboardingLayout = R.layout.view_page_bonus_program,
                        titlePart1 = R.string.all_bonus_program_title_onboarding_1,
                        titlePart2 = R.string.all_bonus_program_title_onboarding_2,
                        isTitleColoredPart1 = true
                    )
                )
            }

            // optionally include referral program page
            if (arguments?.getBoolean(HAS_REFERRAL_PROGRAM, true) == true) {
                add(
                    OnboardingPageFragment.newInstance(
                        onboardingLayout = R.layout.view_page_referral_program,
                        titlePart1 = R.string.all_onboarding_referral_program_title_share,
                        titlePart2 = R.string.all_onboarding_referral_program_title_profit,
                        isTitleColoredPart1 = true
                    )
                )
            }

            // last page
            add(
                OnboardingPageFragment.newInstance(
                    onboardingLayout = R.layout.view_page_ready,
                    titlePart1 = R.string.all_onboarding_ready_title_ready,
                    titlePart2 = R.string.all_onboarding_ready_title_order
                )
            )
        }
    }

    /**
     * replaceScreen swaps the tutorial out rather than stacking the launch screen on top; the
     * launch screen receives an empty Bundle.
     */
    private fun navigateToLaunch() {
        appRouter.replaceScreen(AppRouter.launchScreen(Bundle()))
    }

    private fun applyWindowInsets() {
        // The skip button gets the top inset and the root the bottom inset as padding, keeping
        // both clear of the system bars.
        binding.skip.applyInsets { view, insets ->
            view.updatePadding(top = insets.top)
        }
        binding.root.applyInsets { view, insets ->
            view.updatePadding(bottom = insets.bottom)
        }
    }

    companion object {
        fun newInstance(hasReferralProgram: Boolean, hasBonusProgram: Boolean): TutorialFlowFragment {
            return TutorialFlowFragment().apply {
                // Both flags are always written here, so the true defaults in buildPages apply
                // only to instances built without this method.
                arguments = bundleOf(
                    HAS_REFERRAL_PROGRAM to hasReferralProgram,
                    HAS_BONUS_PROGRAM to hasBonusProgram,
                )
            }
        }

        private const val HAS_REFERRAL_PROGRAM = "ru.goulash.losossir.extra.HAS_REFERRAL_PROGRAM"
        private const val HAS_BONUS_PROGRAM = "ru.goulash.losossir.extra.HAS_BONUS_PROGRAM"
    }
}

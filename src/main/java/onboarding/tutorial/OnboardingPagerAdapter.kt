/*
 * Pages over a fixed list of prebuilt onboarding fragments; only the visible page is resumed, and
 * the others stop at STARTED.
 */
package onboarding.tutorial

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class OnboardingPagerAdapter(fragmentManager: FragmentManager, private val pages: List<OnboardingPageFragment>) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = pages.size

    override fun getItem(position: Int) = pages[position]
}

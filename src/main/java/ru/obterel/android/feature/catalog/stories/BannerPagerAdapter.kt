package ru.obterel.android.feature.catalog.stories

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.obterel.android.feature.user_year_review.flow.UserYearReviewFragment

class BannerPagerAdapter(fragment: Fragment, private val pageIdArray: IntArray) : FragmentStateAdapter(fragment) {

    override fun getItemCount() = pageIdArray.size

    /**
     * The id equal to UserYearReviewFragment.PAGE_ID gets its own screen; every other id opens a
     * banner.
     */
    override fun createFragment(position: Int): Fragment =
        if (pageIdArray[position] == UserYearReviewFragment.PAGE_ID) UserYearReviewFragment() else BannerFragment.newInstance(pageIdArray[position])
}

/*
 * View contract for a paged banner screen, with a helper that finds the fragment a ViewPager2 is
 * currently showing.
 */
package pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.widget.ViewPager2
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface BannersPagerView : MvpView {
    @OneExecution
    fun closeBanners()

    @OneExecution
    fun setCurrentPage(startIdx: Int, smoothScroll: Boolean)

    @AddToEndSingle
    fun showPages(pageIdArray: IntArray)

    @OneExecution
    fun showPreviousPage()

    @OneExecution
    fun showNextPage()
}

/**
 * Builds the tag from "f" plus the current item's id, or from the page index when no adapter is
 * set.
 */
fun ViewPager2.findCurrentFragment(fragmentManager: FragmentManager): Fragment? =
    fragmentManager.findFragmentByTag("f" + (adapter?.getItemId(currentItem) ?: currentItem))

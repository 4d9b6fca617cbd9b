package ru.obterel.android.feature.catalog.stories

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The pager's adapter: one BannerFragment a promo page. */
class DepartmentsMapView(fragment: Fragment, private val pageIdArray: IntArray) : FragmentStateAdapter(fragment) {

    override fun getItemCount() = pageIdArray.size

    override fun createFragment(position: Int): Fragment = BannerFragment.newInstance(pageIdArray[position])
}

package ru.obterel.android.databinding

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import ru.obterel.android.R

class FragmentBannerPagerBinding private constructor(val root: View) {
    val viewPager: ViewPager2 = root.requireViewById(R.id.viewPager)

    companion object {
        fun bind(view: View) = FragmentBannerPagerBinding(view)
    }
}

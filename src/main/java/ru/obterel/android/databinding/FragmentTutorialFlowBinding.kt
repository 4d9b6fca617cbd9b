package ru.obterel.android.databinding

import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import ru.obterel.android.R
import ru.obterel.android.view.component.stories.StoriesProgressView

class FragmentTutorialFlowBinding private constructor(val root: View) {
    val pager: ViewPager = root.requireViewById(R.id.pager)
    val storiesProgress: StoriesProgressView = root.requireViewById(R.id.storiesProgress)
    val next: TextView = root.requireViewById(R.id.next)
    val skip: TextView = root.requireViewById(R.id.skip)

    companion object {
        fun bind(view: View) = FragmentTutorialFlowBinding(view)
    }
}

package ru.obterel.android

import android.view.View
import utils.KeyboardUtils

class MainTabsScrollListener(private val fragment: MainTabsFragment) : View.OnScrollChangeListener {

    override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (scrollY != oldScrollY) fragment.activity?.let(KeyboardUtils::hideKeyboard)
    }
}

package ru.obterel.android.feature.catalog.screens.home

import androidx.fragment.app.Fragment

class HomeFragment : Fragment() {
    companion object {
        fun newInstance(categoryId: Int?, productId: Int?) = HomeFragment()
    }
}

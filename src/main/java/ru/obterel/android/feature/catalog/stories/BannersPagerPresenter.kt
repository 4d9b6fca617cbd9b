/*
 * Chooses which banner pages to show and which one to open first. setup must be called before the
 * view first attaches. An empty id list closes the banners. A selected id not in the list opens
 * page 0, because indexOf returns -1 and coerceAtLeast raises it to 0.
 */
package ru.obterel.android.feature.catalog.stories

import javax.inject.Inject
import moxy.MvpPresenter
import pager.BannersPagerView

class BannersPagerPresenter @Inject constructor() : MvpPresenter<BannersPagerView>() {

    private var selectedPageId = Int.MIN_VALUE
    private var pageIds = IntArray(0)

    fun setup(selectedPageId: Int, pageIds: IntArray) {
        this.selectedPageId = selectedPageId
        this.pageIds = pageIds
    }

    override fun onFirstViewAttach() {
        if (pageIds.isEmpty()) return viewState.closeBanners()
        viewState.showPages(pageIds)
        viewState.setCurrentPage(pageIds.indexOf(selectedPageId).coerceAtLeast(0), false)
    }
}

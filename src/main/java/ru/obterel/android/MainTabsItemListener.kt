package ru.obterel.android

import menu.ListItem

class MainTabsItemListener(private val fragment: MainTabsFragment) {

    fun onItemClick(item: ListItem) {
        when (item.id) {
            ListItem.Id.MENU -> fragment.showHome()
            ListItem.Id.CART -> fragment.openCart()
            ListItem.Id.DEPARTMENTS -> fragment.globalRouter.navigateTo(AppRouter.departments())
        }
        fragment.closeDrawer()
    }
}

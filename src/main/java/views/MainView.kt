/*
 * Main screen view whose commands declared here all use the interface-level AddToEndSingle
 * strategy, so the last call of each is replayed on reattach.
 */
package views

import app.base.BaseView
import appsettings.Settings
import menu.ListItem
import models.User
import moxy.viewstate.strategy.alias.AddToEndSingle

@AddToEndSingle
interface MainView : BaseView {
    fun onUserLoaded(user: User?)
    fun setAddressCount(count: Int)
    fun setNotificationVisible(visibility: Boolean)
    fun showBonusCard(settings: Settings, user: User)
    fun showItems(items: List<ListItem>)
}

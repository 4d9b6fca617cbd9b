/*
 * A menu entry that pairs an Id with a string resource title.
 */
package menu

import androidx.annotation.StringRes

data class ListItem(val id: Id, @StringRes val title: Int) {
    enum class Id { MENU, CART, DEPARTMENTS }
}

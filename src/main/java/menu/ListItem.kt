package menu

import androidx.annotation.StringRes

/** A row of the side menu. */
data class ListItem(val id: Id, @StringRes val title: Int) {
    enum class Id { MENU, CART, DEPARTMENTS }
}

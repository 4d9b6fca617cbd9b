/*
 * Runs an action only when the fragment itself implements MainScreen.
 */
package navigation

import androidx.fragment.app.Fragment

interface MainScreen {
    fun openCart()
    fun openSideMenu()
    fun openBonuses()
}

fun Fragment.doWithMainScreen(action: (MainScreen) -> Unit) {
    (this as? MainScreen)?.let(action)
}

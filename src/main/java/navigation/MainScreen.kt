package navigation

import androidx.fragment.app.Fragment

/** What the main screen offers the screens inside it. */
interface MainScreen {
    fun openCart()
    fun openSideMenu()
    fun openBonuses()
}

/** Runs [action] with the main screen, when this fragment is one. */
fun Fragment.doWithMainScreen(action: (MainScreen) -> Unit) {
    (this as? MainScreen)?.let(action)
}

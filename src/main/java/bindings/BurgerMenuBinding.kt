package bindings

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import ru.obterel.android.view.component.MenuRowView

/** Hand-written binding of R.layout.burger_menu (the main screen with its side menu). */
class BurgerMenuBinding private constructor(val root: View) {
    val h: DrawerLayout = root.requireViewById(R.id.drawer)
    val i: NestedScrollView = root.requireViewById(R.id.menuScroll)
    val e = ProfileHeader(root.requireViewById(R.id.profile_header))
    val f = GuestAuth(root.requireViewById(R.id.guest_auth))
    val d = GuestExtra(root.requireViewById(R.id.guest_extra))
    val c = ProfileActions(root.requireViewById(R.id.profile_actions))
    val k: RecyclerView = root.requireViewById(R.id.menuList)
    val m: TextView = root.requireViewById(R.id.companyName)
    val l: TextView = root.requireViewById(R.id.appVersion)
    val b: TextView = root.requireViewById(R.id.appDevelopment)

    /** Profile name/phone and the bonus block. */
    class ProfileHeader(val root: View) {
        val h: TextView = root.requireViewById(R.id.profileName)
        val g: TextView = root.requireViewById(R.id.profilePhone)
        val b: LinearLayout = root.requireViewById(R.id.bonusCard)
        val f: TextView = root.requireViewById(R.id.bonusCashback)
        val e: TextView = root.requireViewById(R.id.bonusAmount)
        val c: TextView = root.requireViewById(R.id.bonusRegisterBanner)
    }

    /** The login button shown to a guest. */
    class GuestAuth(val root: View) {
        val b: Button = root.requireViewById(R.id.btnLogin)
    }

    /** The hint shown to a guest. */
    class GuestExtra(val root: View)

    /** The rows shown to a signed-in user. */
    class ProfileActions(val root: View) {
        val b: TextView = root.requireViewById(R.id.rowAddresses)
        val d: TextView = root.requireViewById(R.id.rowOrders)
        val e: MenuRowView = root.requireViewById(R.id.rowChat)
        val f: TextView = root.requireViewById(R.id.rowPayCards)
        val g: TextView = root.requireViewById(R.id.rowReferral)
    }

    companion object {
        fun bind(view: View) = BurgerMenuBinding(view)
    }
}

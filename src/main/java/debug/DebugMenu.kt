package debug

import android.view.View
import android.widget.PopupMenu
import credentials.CredentialStore

/** Tester builds only: a menu on the version label to forget the stored login. */
class DebugMenu(private val credentialStore: CredentialStore) {

    fun show(anchor: View) {
        PopupMenu(anchor.context, anchor).apply {
            menu.add("Выйти (сбросить токен)").setOnMenuItemClickListener {
                credentialStore.token = null
                true
            }
        }.show()
    }
}

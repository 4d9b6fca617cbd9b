/*
 * Pops up a one-item menu on the anchor view, and picking that item sets the CredentialStore token
 * to null.
 */
package debug

import android.view.View
import android.widget.PopupMenu
import credentials.CredentialStore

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

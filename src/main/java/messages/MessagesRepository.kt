/*
 * Wraps chat actions over ShopApi, sending the stored token as a Bearer header.
 */
package messages

import credentials.CredentialStore
import javax.inject.Inject
import ru.obterel.android.network.ShopApi
import schedulers.io

class MessagesRepository @Inject constructor(private val api: ShopApi, private val credentialStore: CredentialStore) {

    fun getChat() = Chat()

    inner class Chat {
        // Fire-and-forget: result and error are ignored, and the Disposable is dropped so that
        // Unit is returned.
        fun markAsRead() = api.readChat("Bearer ${credentialStore.token}").io().subscribe({}, {}).let { }
    }
}

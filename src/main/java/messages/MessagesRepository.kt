package messages

import credentials.CredentialStore
import javax.inject.Inject
import ru.obterel.android.network.ShopApi
import schedulers.io

/** The user's chat with the shop's support. */
class MessagesRepository @Inject constructor(private val api: ShopApi, private val credentialStore: CredentialStore) {

    fun getChat() = Chat()

    inner class Chat {
        /** Tells the shop the chat's messages reached the user (a push brought them). */
        fun markAsRead() = api.readChat("Bearer ${credentialStore.token}").io().subscribe({}, {}).let { }
    }
}

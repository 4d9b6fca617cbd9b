/*
 * Chat screen view whose commands all take the interface-level AddToEndSingle strategy, so the
 * last call of each, including clear and showError, is replayed to a reattached view.
 */
package views

import models.ChatInfo
import models.ChatMessage
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

@AddToEndSingle
interface MessagesView : MvpView {
    fun setSendProgress(isProgress: Boolean)
    fun setChatLoading(isLoading: Boolean)
    fun setShimmerVisible(isVisible: Boolean)
    fun showMessages(messages: List<ChatMessage>, isScrollStart: Boolean)
    fun clear()
    fun setSendMessageEnabled(isEnabled: Boolean)
    fun showChat(chat: ChatInfo)
    fun clearNotifications(unreadMessages: List<ChatMessage>)
    fun showError()
    fun showEmptyState()
}

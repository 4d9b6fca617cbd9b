/*
 * Drives the support chat screen by polling the server and merging the results into one cached
 * message list. startUpdates polls every two seconds for the newest page plus chat info and
 * redraws only when the merged list changes. loadMoreMessages appends older pages, using the last
 * message's id as the cursor. Sending text or an image puts the returned message at the front, and
 * answering a rating or finish prompt restarts polling. Any poll, send or answer error empties the
 * cache and shows the error state.
 */
package ru.obterel.android.feature.chat

import com.google.gson.JsonObject
import credentials.CredentialStore
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import messages.MessagesRepository
import models.ChatMessage
import moxy.MvpPresenter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ru.obterel.android.network.ShopApi
import schedulers.io
import views.MessagesView

class MessagesPresenter @Inject constructor(
    private val api: ShopApi,
    private val credentialStore: CredentialStore,
    private val messagesRepository: MessagesRepository
) : MvpPresenter<MessagesView>() {

    private val disposables = CompositeDisposable()
    /**
     * Built on each request so the current token is used.
     */
    private val authorization get() = "Bearer ${credentialStore.token}"
    private var updates: Disposable? = null
    /**
     * Newest first: polled pages and sent messages go to the front, and older pages go to the end.
     */
    private var messages = listOf<ChatMessage>()
    private var isLoadingMore = false
    private var isAllLoaded = false

    override fun onFirstViewAttach() = viewState.setShimmerVisible(true)

    fun startUpdates() {
        updates?.dispose()
        // concatMapSingle waits for each request pair before handling the next tick, so polls
        // never overlap; the zero initial delay loads immediately.
        updates = Observable.interval(0, 2, TimeUnit.SECONDS)
            .concatMapSingle { Single.zip(api.chatMessages(authorization, null), api.chat(authorization)) { page, chat -> chat to page }.io() }
            .subscribe({ (chat, page) ->
                val merged = (page + messages).distinctBy { it.id() }
                viewState.setShimmerVisible(false)
                viewState.setSendMessageEnabled(true)
                viewState.showChat(chat)
                if (merged.isEmpty()) viewState.showEmptyState()
                else if (merged != messages) {
                    show(merged, false)
                    viewState.clearNotifications(page.filter { it.isOperator })
                    messagesRepository.getChat().markAsRead()
                }
            }, { showError() })
    }

    fun stopUpdates() = updates?.dispose()

    fun reload() {
        viewState.setShimmerVisible(true)
        startUpdates()
    }

    fun loadMoreMessages() {
        // Prevents parallel page loads, paging after an empty page was returned, and paging with
        // no cursor.
        if (isLoadingMore || isAllLoaded || messages.isEmpty()) return
        isLoadingMore = true
        disposables.add(api.chatMessages(authorization, messages.last().id()).io().doFinally { isLoadingMore = false }.subscribe({
            // An empty page means the oldest message has been reached and stops further paging.
            isAllLoaded = it.isEmpty()
            show(messages + it, false)
        }, {}))
    }

    fun sendMessage(text: String) {
        viewState.setSendProgress(true)
        send(api.sendChatMessage(authorization, JsonObject().apply { addProperty("text", text) }))
    }

    fun sendImage(image: ByteArray, text: String?) {
        viewState.setChatLoading(true)
        send(api.sendChatImage(authorization, text, image.toRequestBody("image/*".toMediaType())))
    }

    fun rateChat(score: Int) = answer(JsonObject().apply { addProperty("score", score) })

    fun answerFinishChat(isFinished: Boolean) = answer(JsonObject().apply { addProperty("solved", isFinished) })

    private fun answer(body: JsonObject) = disposables.add(api.answerChat(authorization, body).io().subscribe({ startUpdates() }, { showError() }))

    /**
     * doFinally resets both progress indicators, whichever kind of send started.
     */
    private fun send(request: Single<ChatMessage>) = disposables.add(request.io().doFinally {
        viewState.setSendProgress(false)
        viewState.setChatLoading(false)
    }.subscribe({
        viewState.clear()
        show(listOf(it) + messages, true)
    }, { showError() }))

    private fun show(messages: List<ChatMessage>, isScrollStart: Boolean) {
        this.messages = messages
        viewState.showMessages(messages, isScrollStart)
    }

    private fun showError() {
        // Emptying the cache makes the next successful poll treat every message as new and redraw.
        messages = emptyList()
        viewState.setShimmerVisible(false)
        viewState.setSendMessageEnabled(false)
        viewState.showError()
    }

    override fun onDestroy() {
        updates?.dispose()
        disposables.dispose()
    }
}

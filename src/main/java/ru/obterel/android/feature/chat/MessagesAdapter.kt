package ru.obterel.android.feature.chat

import actions.ChatAction
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import imaging.ImageCache
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import models.ChatMessage
import ru.obterel.android.R

class MessagesAdapter(private var messages: List<ChatMessage>, private val listener: MessagesAdapterListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface MessagesAdapterListener {
        fun onRateClick(score: Int)
        fun onImageClick(url: String)
        fun onFinishChatClick(isFinished: Boolean)
    }

    private val actions = PublishSubject.create<Pair<ChatAction.ChatActionType, String?>>()

    /**
     * String resource and optional format argument for a status row shown above all messages; null
     * hides the row.
     */
    private var status: Pair<Int, Int?>? = null

    fun observeActions(): Observable<Pair<ChatAction.ChatActionType, String?>> = actions

    fun setMessages(messages: MutableList<ChatMessage>) {
        this.messages = messages
        notifyDataSetChanged()
    }

    fun showChatClosed() = setStatus(R.string.chat_closed to null)

    fun showQueue(position: Int?) = setStatus(R.string.chat_queue to position)

    fun hideChatStatus() = setStatus(null)

    private fun setStatus(status: Pair<Int, Int?>?) {
        // Pair equality skips redundant full refreshes.
        if (this.status == status) return
        this.status = status
        notifyDataSetChanged()
    }

    /**
     * The status row, when present, takes position 0 and shifts messages down by one.
     */
    override fun getItemCount() = messages.size + if (status == null) 0 else 1

    /**
     * Rows are built in code and refilled on each bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setPadding(32, 16, 32, 16)
    }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = holder.itemView as LinearLayout
        val context = row.context
        // Recycled rows still hold the previous children, so they are cleared first.
        row.removeAllViews()
        val status = status
        if (status != null && position == 0) {
            row.gravity = Gravity.CENTER
            row.addView(TextView(context).apply { text = context.getString(status.first, status.second) })
            return
        }
        val message = messages[position - if (status == null) 0 else 1]
        // Operator messages align to the start, the user's to the end.
        row.gravity = if (message.isOperator) Gravity.START else Gravity.END
        message.text?.let { row.addView(TextView(context).apply { text = links(it); movementMethod = LinkMovementMethod.getInstance() }) }
        message.url?.let { url ->
            row.addView(ImageView(context).apply {
                layoutParams = LinearLayout.LayoutParams(400, 400)
                ImageCache.getInstance().load(url, this)
                setOnClickListener { listener.onImageClick(url) }
            })
        }
        val buttons = LinearLayout(context).also(row::addView)
        fun button(text: String, onClick: () -> Unit) = buttons.addView(Button(context).apply { this.text = text; setOnClickListener { onClick() } })
        // "rate" adds score buttons 1 to 5, "finish" adds yes and no; other types get an empty
        // button row.
        when (message.type) {
            "rate" -> (1..5).forEach { score -> button(score.toString()) { listener.onRateClick(score) } }
            "finish" -> {
                button(context.getString(R.string.yes)) { listener.onFinishChatClick(true) }
                button(context.getString(R.string.no)) { listener.onFinishChatClick(false) }
            }
        }
    }

    /**
     * Linkify's URL spans are swapped for clickable spans that publish to observeActions instead
     * of opening links; "tel:" links become PHONE actions without the prefix.
     */
    private fun links(text: String) = SpannableString(text).apply {
        Linkify.addLinks(this, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        getSpans(0, length, URLSpan::class.java).forEach { span ->
            val action = if (span.url.startsWith("tel:")) ChatAction.ChatActionType.PHONE to span.url.removePrefix("tel:") else ChatAction.ChatActionType.URL to span.url
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = actions.onNext(action)
            }, getSpanStart(span), getSpanEnd(span), 0)
            // Removed only after the replacement is set, since its start and end are read from it.
            removeSpan(span)
        }
    }
}

/*
 * Turns incoming push messages into tapped-to-open notifications that deep-link into MainActivity,
 * reports each delivered message back, and registers the device's push token. Dependencies are
 * injected when the service is created, before any callback runs. onMessageReceived passes the
 * payload to showNotification, which asks buildPendingIntent for the launch intent and
 * buildNotification for the visual. onNewToken stores the token and starts a Timer whose task
 * calls sendToken until a result arrives. The two callback classes report that result through the
 * shared tokenSent flag and tokenTimer field, and onDestroy disposes pending requests and stops
 * the timer.
 */
package ru.obterel.android.firebase

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ThreadLocalRandom
import javax.inject.Inject
import ru.obterel.android.ObterelApplication
import ru.obterel.android.MainActivity
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import io.reactivex.rxjava3.disposables.CompositeDisposable
import usecase.SendPushTokenUseCase
import usecase.SendReceivedPushNotificationUseCase
import component.DaggerServiceComponent
import component.ServiceComponent
import module.ServiceModule
import credentials.CredentialStore
import messages.MessagesRepository

class FireBaseMessagingService : FirebaseMessagingService() {
    /**
     * Latest token from onNewToken, read later by the timer task on the timer's thread.
     */
    private var token: String? = null

    @Inject
    lateinit var cache: AppCache

    @Inject
    lateinit var credentialStore: CredentialStore

    @Inject
    lateinit var sendPushTokenUseCase: SendPushTokenUseCase

    @Inject
    lateinit var sendReceivedPushNotificationUseCase: SendReceivedPushNotificationUseCase

    @Inject
    lateinit var messagesRepository: MessagesRepository

    private lateinit var serviceComponent: ServiceComponent
    private var disposables = CompositeDisposable()

    override fun onCreate() {
        initComponent()
        this.serviceComponent.inject(this)
        super.onCreate()
    }

    override fun onDestroy() {
        // Disposing the composite also disposes any request still in flight, such as a token
        // upload or a receipt report.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }

        if (tokenTimer != null) {
            tokenTimer!!.cancel()
            tokenTimer = null
        }

        super.onDestroy()
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("MsgService", remoteMessage.from!!)

        if (remoteMessage.notification != null) {
            Log.d("MsgService", "Notification Message TITLE: " + remoteMessage.notification!!.title)
            Log.d("MsgService", "Notification Message BODY: " + remoteMessage.notification!!.body)
        }

        Log.d("MsgService", "Notification Message DATA: " + remoteMessage.data)
        showNotification(remoteMessage.data, remoteMessage.notification)
    }

    override fun handleIntent(intent: Intent?) {
        // The extras are read from the raw delivery intent before super handles it, so a receipt
        // is reported for every intent that carries both ids, whatever the message type.
        val messageId = intent?.extras?.getString("message_id")
        val userId = intent?.extras?.getString("user_id")

        if (messageId != null && userId != null) {
            disposables.add(
                sendReceivedPushNotificationUseCase.execute(messageId, userId).subscribe()
            )
        }
        super.handleIntent(intent)
    }


    override fun onNewToken(token: String) {
        this.token = token
        Log.e("NEW_TOKEN", token)
        credentialStore.pushToken = token
        // The check reads the value back from credentialStore rather than the non-null parameter,
        // so the store's getter decides whether sending goes ahead.
        if (credentialStore.pushToken == null) return
        tokenSent = false
        if (tokenTimer != null) {
            tokenTimer!!.cancel()
            tokenTimer = null
        }
        // Retry sending the token every minute until it is accepted
        tokenTimer = Timer()
        // With a delay of 0 and a period of 60000 ms, the first attempt runs at once and then
        // again every 60 s until a success callback cancels the timer.
        tokenTimer!!.schedule(tokenTask, 0, 60000)
        super.onNewToken(token)
    }


    private fun showNotification(data: Map<String, String>, notification: RemoteMessage.Notification?) {

        for ((k, v) in data) {
            Log.d("PUSH   ", "$k:$v")
        }

        // An absent or unrecognised "action" falls back to APP_LAUNCH, the same rule
        // buildPendingIntent applies.
        val action = MainActivity.DeepLinkAction.fromPushAction(data["action"])
            ?: MainActivity.DeepLinkAction.APP_LAUNCH

        val messageID = data["message_id"]?.hashCode()
        // The notification is dropped when buildPendingIntent returns null, that is, when an id
        // required by the action is missing.
        val pendingIntent = buildPendingIntent(data) ?: return

        val notificationBuilder = buildNotification(
            notification?.title,
            notification?.body,
            pendingIntent
        )

        // A present message_id gives a stable id, so a repeat of the same message replaces its
        // notification. With no message_id, a random id in [0, Int.MAX_VALUE) keeps each
        // notification separate.
        val id = messageID ?: ThreadLocalRandom.current().nextInt(0, Int.MAX_VALUE)
        if (action == MainActivity.DeepLinkAction.SHOW_CHAT) {
            messagesRepository.getChat().markAsRead()
            // Stores the mapping from the payload's "id" to the notification id chosen above.
            cache.saveChatNotification(data["id"], id)
        }

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify("ru.obterel.android.push.TAG", id, notificationBuilder)
    }


    private fun buildNotification(
        title: String?,
        message: String?,
        pendingIntent: PendingIntent?
    ): Notification {
        val builder =
            NotificationCompat.Builder(
                this,
                getString(R.string.new_messages_notification_channel_id)
            )
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(this, R.color.pushBadge))
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message)
                .setGroup("ru.obterel.android.push.group.MESSAGE")
                .setContentIntent(pendingIntent)

        // Bodies over 40 characters get an expandable style: a 41-character body uses
        // BigTextStyle, while a 40-character body stays a single collapsed line.
        if (message != null && message.length > 40) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        return builder.build()
    }

    private fun buildFeedbackExtras(pushBody: Map<String, String>): Bundle {
        return bundleOf(
            "ru.goulash.losossir.extra.FEEDBACK_PUSH.URL" to pushBody["department_url"]
        )
    }

    private fun buildPendingIntent(data: Map<String, String>): PendingIntent? {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack
        // instead of stacking a new copy.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val action = MainActivity.DeepLinkAction.fromPushAction(data["action"])
            ?: MainActivity.DeepLinkAction.APP_LAUNCH

        intent.putExtra("ru.goulash.losossir.extra.NAVIGATION.ACTION", action.pushAction)

        when (action) {
            MainActivity.DeepLinkAction.SHOW_CATEGORY -> {
                // Every id lookup returns null from the whole method when its key is missing. A
                // present but non-numeric id makes toInt throw NumberFormatException.
                val categoryId = data["category_id"] ?: return null
                intent.putExtra("ru.goulash.losossir.extra.NAVIGATION.CATEGORY_ID", categoryId.toInt())
            }

            MainActivity.DeepLinkAction.SCORE_ORDER,
            MainActivity.DeepLinkAction.SHOW_ORDER -> {
                val orderId = data["order_id"] ?: return null
                intent.putExtra("ru.goulash.losossir.extra.NAVIGATION.ORDER_ID", orderId.toInt())
            }

            MainActivity.DeepLinkAction.SHOW_PRODUCT -> {
                val categoryId = data["category_id"] ?: return null
                val productId = data["product_id"] ?: return null
                intent.putExtra("ru.goulash.losossir.extra.NAVIGATION.CATEGORY_ID", categoryId.toInt())
                intent.putExtra("ru.goulash.losossir.extra.NAVIGATION.PRODUCT_ID", productId.toInt())
            }

            MainActivity.DeepLinkAction.SHOW_PUSH_FEEDBACK -> {
                intent.putExtra("ru.goulash.losossir.extra.NAVIGATION.FEEDBACK_PUSH", buildFeedbackExtras(data))
            }
            else -> {
                // No extras needed for other actions
            }
        }

        // The payload's hashCode is the request code, so different payloads get separate
        // PendingIntents. With FLAG_UPDATE_CURRENT, an identical payload replaces the earlier
        // one's extras. FLAG_IMMUTABLE is added on API 23 and later.
        return PendingIntent.getActivity(
            this,
            data.hashCode(),
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private var tokenTimer: Timer? = null
    private var tokenSent = false
    /**
     * A getter rather than a stored value, so each read builds a fresh TimerTask. A
     * java.util.TimerTask can be scheduled only once, and onNewToken schedules one on every new
     * Timer.
     */
    private val tokenTask: TimerTask get() = object : TimerTask() {
        override fun run() {
            Log.e("SEND_TOKEN", token!!)
            sendToken(token)
        }
    }


    /**
     * The upload runs only while no success has been recorded and the store still holds a token.
     */
    private fun sendToken(token: String?) {
        if (!tokenSent && credentialStore.pushToken != null) {
            // A disposed CompositeDisposable immediately disposes anything added to it, so it is
            // replaced with a new one before the subscription is added.
            if (disposables.isDisposed) {
                disposables.clear()
                disposables = CompositeDisposable()
            }

            val sendPushTokenCommand =
                sendPushTokenUseCase.execute(token!!, cache.getDeviceId())
            val tokenSentCallback = TokenSentCallback()
            val tokenErrorCallback = TokenErrorCallback()
            val disposable = sendPushTokenCommand.subscribe(
                {
                    tokenSentCallback(it)
                },
                {
                    tokenErrorCallback(it)
                })
            disposables.add(disposable)
        }
    }

    /**
     * Only resets tokenSent and leaves the timer running, so the next tick one minute later tries
     * again.
     */
    private inner class TokenErrorCallback : (Throwable) -> Unit {
        override fun invoke(error: Throwable) {
            this@FireBaseMessagingService.tokenSent = false
        }
    }

    private inner class TokenSentCallback : (Boolean) -> Unit {
        /**
         * The timer is cancelled whatever the Boolean is, so a false result also ends the periodic
         * attempts until onNewToken starts a new timer.
         */
        fun onTokenSent(isSent: Boolean) {
            this@FireBaseMessagingService.tokenSent = isSent
            tokenTimer?.cancel()
            tokenTimer = null
        }

        override fun invoke(p1: Boolean) {
            onTokenSent(p1)
        }
    }

    /**
     * The service component is built on the application's component with a module bound to this
     * service, then this instance is injected.
     */
    private fun initComponent() {
        serviceComponent = DaggerServiceComponent.builder()
            .component((application as ObterelApplication).component)
            .serviceModule(createServiceModule())
            .build()

        serviceComponent.inject(this)
    }

    private fun createServiceModule(): ServiceModule {
        return ServiceModule(this)
    }
}

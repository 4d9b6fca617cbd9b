/*
 * Application entry point that builds the dependency graph, sends RxJava errors that have no
 * subscriber left to a warning log, and registers the notification channel for new messages.
 */
package ru.obterel.android

import android.app.Application
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import di.ApplicationComponent
import di.DaggerApplicationComponent
import io.reactivex.rxjava3.plugins.RxJavaPlugins

class ObterelApplication : Application() {

    /**
     * Set in onCreate, so reading it earlier throws.
     */
    lateinit var component: ApplicationComponent

    override fun onCreate() {
        super.onCreate()
        component = DaggerApplicationComponent.builder()
            .applicationModule(ApplicationComponent.ApplicationModule(this))
            .build()
        // Without a handler, RxJava passes undeliverable errors to the thread's uncaught-exception
        // handler, which usually crashes the app.
        RxJavaPlugins.setErrorHandler { Log.w("ObterelApplication", "undelivered error", it) }
        NotificationManagerCompat.from(this).createNotificationChannel(NotificationChannelCompat.Builder(
            getString(R.string.new_messages_notification_channel_id), NotificationManagerCompat.IMPORTANCE_DEFAULT
        ).setName(getString(R.string.new_messages_notification_channel)).build())
    }

    fun areNotificationsEnabled() = NotificationManagerCompat.from(this).areNotificationsEnabled()
}

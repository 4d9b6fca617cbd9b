/*
 * Opens the app's store page with the market scheme first, and falls back to the web page when no
 * activity handles that scheme.
 */
package utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

private const val STORE_APP_URI = "market://details?id=ru.goulash.losossir"
private const val STORE_WEB_URI = "https://play.google.com/store/apps/details?id=ru.goulash.losossir"

fun Context.openStoreUpdate() {
    try {
        startActivity(storeIntent(STORE_APP_URI))
    } catch (e: ActivityNotFoundException) {
        startActivity(storeIntent(STORE_WEB_URI))
    }
}

/**
 * The new-task flag lets the intent start from a Context that is not an activity.
 */
private fun storeIntent(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

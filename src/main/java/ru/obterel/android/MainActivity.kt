/*
 * Single activity hosting all screens. It resets navigation to the launch screen on a fresh start
 * and on each new intent, and lets the visible fragment handle touches and back first.
 */
package ru.obterel.android

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import app.base.BaseFragment
import ru.obterel.android.view.base.BaseActivity

class MainActivity : BaseActivity() {

    enum class DeepLinkAction {
        SCORE_ORDER, SHOW_ORDER, SHOW_CHAT, SHOW_CATEGORY, SHOW_PRODUCT, SHOW_CART, BONUS_CARD, SHOW_PUSH_FEEDBACK, APP_LAUNCH;

        val pushAction: String get() = name.lowercase()

        companion object {
            // Matches the lowercase enum name, e.g. "show_chat" gives SHOW_CHAT; null or unknown
            // actions give null.
            fun fromPushAction(action: String?): DeepLinkAction? = values().firstOrNull { it.pushAction == action }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped on recreation so the restored back stack is kept.
        if (savedInstanceState == null) {
            router.newRootScreen(AppRouter.launchScreen(intent.extras ?: Bundle()))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        router.newRootScreen(AppRouter.launchScreen(intent.extras ?: Bundle()))
    }

    private val screen get() = supportFragmentManager.findFragmentById(android.R.id.content) as? BaseFragment

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        screen?.hideKeyboardOnTouch(event)
        return super.dispatchTouchEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Exits when there is no screen or when the screen returns true.
        if (screen?.onBackPressed() != false) router.exit()
    }
}

package ru.obterel.android.feature.chat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.R
import testing.AppTest
import testing.startApp
import testing.waitFor

class MessagesFragmentTest : AppTest() {

    private val token = server.addUser("79991234567")
    private fun view(id: Int) = top!!.requireView().requireViewById<View>(id)
    private val rows get() = view(R.id.recycler) as RecyclerView
    private fun cells() = (0 until rows.childCount).map { (rows.getChildAt(it) as ViewGroup).getChildAt(0) }

    private fun openChat(wait: Int = R.id.includeEmpty) {
        activity = startApp(token)
        waitFor("the menu") { activity.findViewById<View>(R.id.profileHeader)?.visibility == View.VISIBLE }
        server.offline = wait == R.id.errorLayout
        activity.requireViewById<View>(R.id.rowChat).performClick()
        waitFor("the chat") { view(wait).isShown }
    }

    @Test
    fun aSentTextShowsWithTheOperatorsReply() {
        openChat()
        (view(R.id.etMessage) as EditText).setText("Где мой заказ?")
        view(R.id.btnSend).performClick()
        waitFor("the reply") {
            cells().map { (it as? TextView)?.text.toString() }.containsAll(listOf("Где мой заказ?", "Здравствуйте! Уже разбираюсь"))
        }
    }

    @Test
    fun aGalleryImageIsUploadedAndShows() {
        openChat()
        view(R.id.btnGallery).performClick()
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the photo") { cells().any { (it as? ImageView)?.drawable != null } }
    }

    @Test
    fun scrollingBackLoadsOlderMessages() {
        server.user(token).add("chat", JsonArray().apply {
            (1..30).forEach { add(JsonParser().parse("""{"id":"$it","type":"text","text":"$it","isOperator":true}""")) }
        })
        openChat(R.id.recycler)
        waitFor("the newest page") { rows.adapter!!.itemCount == 20 }
        rows.scrollToPosition(19)
        waitFor("the older page") { rows.adapter!!.itemCount == 30 }
    }

    @Test
    fun afterAnErrorRetryReloads() {
        openChat(R.id.errorLayout)
        server.offline = false
        view(R.id.btnRetry).performClick()
        waitFor("the chat") { view(R.id.includeEmpty).isShown && !view(R.id.errorLayout).isShown }
    }
}

/*
 * Drives the chat screen end to end against the ShopServer that AppTest starts. Each test launches
 * MainActivity with a token registered on that server and opens the chat from the side menu
 * through openChat. It then acts on views and polls with waitFor until the recycler's cells, or
 * the empty and error layouts, show the expected state. Server state such as a seeded chat history
 * or offline mode has to be in place before openChat runs, because the chat loads as soon as it
 * opens.
 */
package ru.obterel.android.feature.chat

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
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
import org.robolectric.android.controller.ActivityController
import ru.obterel.android.MainActivity
import ru.obterel.android.R
import testing.AppTest
import testing.launchApp
import testing.waitFor

class MessagesFragmentTest : AppTest() {

    /**
     * Superclass field initializers run first, so server already exists here. JUnit builds a new
     * instance for each test, so every test gets a freshly registered user.
     */
    private val token = server.addUser("79991234567")
    /**
     * requireViewById throws while the view is not there yet; waitFor treats that as a false
     * result and retries.
     */
    private fun view(id: Int) = top!!.requireView().requireViewById<View>(id)
    private val rows get() = view(R.id.recycler) as RecyclerView
    /**
     * Only rows the RecyclerView currently has attached are seen. The first child of each row is
     * the message bubble: a TextView for text, an ImageView for a photo.
     */
    private fun cells() = (0 until rows.childCount).map { (rows.getChildAt(it) as ViewGroup).getChildAt(0) }

    private lateinit var controller: ActivityController<MainActivity>

    /**
     * wait names the view whose appearance marks the chat as opened. The default is the empty
     * layout. Passing errorLayout also puts the server offline so the first load fails, and
     * passing recycler suits a seeded history.
     */
    private fun openChat(wait: Int = R.id.includeEmpty) {
        controller = launchApp(token)
        activity = controller.get()
        waitFor("the menu") { activity.findViewById<View>(R.id.profileHeader)?.visibility == View.VISIBLE }
        // This is set only after the menu has loaded, so the menu's own requests still succeed and
        // only the chat request fails.
        server.offline = wait == R.id.errorLayout
        activity.requireViewById<View>(R.id.rowChat).performClick()
        waitFor("the chat") { view(wait).isShown }
    }

    @Test
    fun aSentTextShowsWithTheOperatorsReply() {
        openChat()
        (view(R.id.etMessage) as EditText).setText("Где мой заказ?")
        view(R.id.btnSend).performClick()
        // The operator's reply text comes from the server; both bubbles have to be laid out at the
        // same time for containsAll to pass.
        waitFor("the reply") {
            cells().map { (it as? TextView)?.text.toString() }.containsAll(listOf("Где мой заказ?", "Здравствуйте! Уже разбираюсь"))
        }
    }

    @Test
    fun aGalleryImageIsUploadedAndShows() {
        openChat()
        view(R.id.btnGallery).performClick()
        // The file holds 64 bytes with the values 0 to 63; the test only checks that some
        // ImageView ends up with a drawable.
        val photo = File.createTempFile("photo", ".png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // This answers the picker the fragment has just started with a file Uri, as a gallery app
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        waitFor("the photo") { cells().any { (it as? ImageView)?.drawable != null } }
    }

    @Test
    fun aCameraPhotoOutlivesTheChatBeingRecreated() {
        openChat()
        // Without this entry no activity resolves ACTION_IMAGE_CAPTURE in Robolectric's package
        // manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        view(R.id.btnPhoto).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The test writes into the EXTRA_OUTPUT Uri the fragment handed to the camera, before any
        // result is delivered.
        app.contentResolver.openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(ByteArray(64) { it.toByte() }) }
        // Recreation replaces the activity and its fragments, and the result then goes to the new
        // instance. The photo appears only if the output Uri survived the recreation.
        activity = controller.recreate().get()
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null)
        waitFor("the photo") { cells().any { (it as? ImageView)?.drawable != null } }
    }

    @Test
    fun scrollingBackLoadsOlderMessages() {
        // Seeds 30 operator text messages with ids and texts from 1 to 30.
        server.user(token).add("chat", JsonArray().apply {
            (1..30).forEach { add(JsonParser().parse("""{"id":"$it","type":"text","text":"$it","isOperator":true}""")) }
        })
        openChat(R.id.recycler)
        // The first load brings 20 of the 30 messages.
        waitFor("the newest page") { rows.adapter!!.itemCount == 20 }
        // Reaching position 19, the last one loaded, has to trigger the older page: 20 + 10 = 30
        // items.
        rows.scrollToPosition(19)
        waitFor("the older page") { rows.adapter!!.itemCount == 30 }
    }

    @Test
    fun afterAnErrorRetryReloads() {
        openChat(R.id.errorLayout)
        // The server is back online before the retry, so the retried load succeeds and replaces
        // the error layout with the empty one.
        server.offline = false
        view(R.id.btnRetry).performClick()
        waitFor("the chat") { view(R.id.includeEmpty).isShown && !view(R.id.errorLayout).isShown }
    }
}

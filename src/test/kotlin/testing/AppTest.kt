/*
 * Base for the screen tests: it starts a ShopServer for each test, stops it afterwards, and reads
 * top as the fragment in the test-set activity's content container.
 */
package testing

import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.obterel.android.MainActivity
import server.ShopServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "ru")
abstract class AppTest {

    val server = ShopServer().start()
    val app = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    val top get() = activity.supportFragmentManager.findFragmentById(android.R.id.content)

    @After
    fun tearDown() = server.stop()
}

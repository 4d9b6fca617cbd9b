package onboarding.tutorial

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.obterel.android.MainActivity
import ru.obterel.android.R
import ru.obterel.android.feature.address.SelectDeliveryFlowFragment
import testing.AppTest
import testing.waitFor
import java.time.Duration

class TutorialFlowFragmentTest : AppTest() {

    private fun start(): ViewPager {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("tutorial") { top is TutorialFlowFragment }
        return top!!.requireView().requireViewById(R.id.pager)
    }

    private fun click(id: Int) = top!!.requireView().requireViewById<TextView>(id).performClick()

    private fun leftForDeliveryFlow() = waitFor("delivery flow") { top is SelectDeliveryFlowFragment }

    private fun tap(pager: ViewPager, x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        pager.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, x, 100f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartShowsTutorialWithoutTheProgramsTheShopHasNotAndNextOnTheLastPageLeavesItForGood() {
        server.bonusSystemEnabled = false
        server.referralProgramEnabled = false
        val pager = start()
        assertEquals(3, pager.adapter!!.count)
        repeat(3) { click(R.id.next) }
        leftForDeliveryFlow()

        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        leftForDeliveryFlow()
    }

    @Test
    fun skipLeavesTheTutorialOfAllPages() {
        assertEquals(5, start().adapter!!.count)
        click(R.id.skip)
        leftForDeliveryFlow()
    }

    @Test
    fun tapOnTheRightEdgeGoesOnOnTheLeftGoesBackAndEachPageGoesOnAfterTenSeconds() {
        val pager = start()
        val width = activity.resources.displayMetrics.widthPixels.toFloat()
        tap(pager, width / 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(500, (activity.requireViewById<ViewGroup>(R.id.storiesProgress).getChildAt(0) as ProgressBar).progress)
        tap(pager, width - 1)
        assertEquals(1, pager.currentItem)
        tap(pager, 1f)
        assertEquals(0, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, pager.currentItem)
    }
}

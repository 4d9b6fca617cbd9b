/*
 * Draws one horizontal bar per story and animates the current one by posting a tick to the main
 * thread every 50 ms. Each tick adds to the elapsed time and sets the bar's progress on a 0 to
 * 1000 scale. It then either reschedules itself or, once the duration is reached, tells the
 * listener to go to the next story or that all stories are done. The view never advances by
 * itself; the listener has to call selectStory. Pausing removes the pending tick but keeps the
 * elapsed time, so resume continues from the same point.
 */
package ru.obterel.android.view.component.stories

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ProgressBar

class StoriesProgressView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface StoriesListener {
        fun onComplete()
        fun onPrevious()
        fun onNext()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: StoriesListener? = null
    private var duration = 0L
    private var current = 0
    private var elapsed = 0L

    private val tick = object : Runnable {
        override fun run() {
            elapsed += TICK
            (getChildAt(current) as ProgressBar).progress = (elapsed * MAX / duration).toInt()
            when {
                elapsed < duration -> handler.postDelayed(this, TICK)
                current < childCount - 1 -> listener?.onNext()
                else -> listener?.onComplete()
            }
        }
    }

    fun setStoriesCount(count: Int) {
        removeAllViews()
        repeat(count) {
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = MAX }
            addView(bar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = 4; marginEnd = 4 })
        }
    }

    fun setStoryDuration(duration: Long) {
        this.duration = duration
    }

    fun setStoriesListener(listener: StoriesListener) {
        this.listener = listener
    }

    fun startStories() = selectStory(0)

    fun selectStory(index: Int) {
        current = index
        elapsed = 0
        for (i in 0 until childCount) (getChildAt(i) as ProgressBar).progress = if (i < index) MAX else 0
        resume()
    }

    fun pause() = handler.removeCallbacks(tick)

    fun resume() {
        pause()
        if (current < childCount && elapsed < duration) handler.postDelayed(tick, TICK)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pause()
    }

    private companion object {
        const val MAX = 1000
        const val TICK = 50L
    }
}

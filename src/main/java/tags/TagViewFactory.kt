/*
 * Creates tag views: either a text view on the tag background that the caller customises, or a
 * checkbox whose clicks go to a listener.
 */
package tags

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import ru.obterel.android.R

fun interface TagListener {
    fun onViewSelected(view: View)
}

class TagViewFactory {
    fun create(context: Context, setup: TextView.() -> Unit): View = TextView(context).apply {
        setBackgroundResource(R.drawable.bg_card_tag)
        setup()
    }

    /**
     * The method reference passes the clicked view itself to the listener.
     */
    fun createView(context: Context, listener: TagListener) = CheckBox(context).apply { setOnClickListener(listener::onViewSelected) }
}

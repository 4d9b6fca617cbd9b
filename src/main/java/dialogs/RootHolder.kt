/*
 * Shows a bonus progress tooltip inside the root view and removes it on tap or on dismiss(). The
 * first show() inflates the TextView, gives it a rounded background and adds it at the top of the
 * root. Later calls reuse that view and only change its text. Nothing is shown when the root is
 * not a ViewGroup.
 */
package dialogs

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import extensions.dp
import ru.obterel.android.R

class RootHolder(private val root: View) {

    private var tooltip: TextView? = null

    private var onDismissAction: (() -> Unit)? = null

    fun show(percent: Int, size: Int) {
        val parent = root as? ViewGroup ?: return
        val view = tooltip ?: (LayoutInflater.from(parent.context)
            .inflate(R.layout.view_bonus_progress, parent, false) as TextView).also {
            it.background = GradientDrawable().apply {
                setColor(Color.parseColor("#E6222222"))
                cornerRadius = 12.dp.toFloat()
            }
            it.setOnClickListener { dismiss() }
            parent.addView(it, topLayoutParams(parent))
            tooltip = it
        }
        // The plural form follows size, and both percent and size are passed as format arguments.
        view.text = parent.resources.getQuantityString(R.plurals.home_bonus_progress, size, percent, size)
    }

    fun setOnDismissAction(action: () -> Unit) {
        onDismissAction = action
    }

    fun dismiss() {
        tooltip?.let { (root as? ViewGroup)?.removeView(it) }
        tooltip = null
        // The action is cleared before it runs, so a dismiss() called from inside the action does
        // not run it again.
        val action = onDismissAction
        onDismissAction = null
        action?.invoke()
    }

    private fun topLayoutParams(parent: ViewGroup): ViewGroup.LayoutParams {
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // ConstraintLayout and FrameLayout parents get a top, horizontally centred placement. Any
        // other parent gets only the top margin and places the view by its own rules.
        return when (parent) {
            is ConstraintLayout -> ConstraintLayout.LayoutParams(wrap, wrap).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topMargin = 16.dp
            }
            is FrameLayout -> FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = 16.dp
            }
            else -> ViewGroup.MarginLayoutParams(wrap, wrap).apply { topMargin = 16.dp }
        }
    }
}

package databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class FragmentStopListBinding private constructor(val root: View) {
    class Progress(val root: View)

    val tvTitle: TextView = root.requireViewById(R.id.tvTitle)
    val pbLayout = Progress(root.requireViewById(R.id.pbLayout))
    val rvPositions: RecyclerView = root.requireViewById(R.id.rvPositions)
    val btnAccept: Button = root.requireViewById(R.id.btnAccept)
    val btnCancel: Button = root.requireViewById(R.id.btnCancel)

    companion object {
        fun bind(view: View) = FragmentStopListBinding(view)
    }
}

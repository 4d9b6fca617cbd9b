package databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.obterel.android.R

class DialogCartChangeRedesignBinding private constructor(val root: View) {
    val buttonDont: View = root.requireViewById(R.id.buttonDont)
    val changeTV: TextView = root.requireViewById(R.id.changeTV)
    val tabLayout: ViewGroup = root.requireViewById(R.id.tabLayout)

    companion object {
        fun bind(view: View) = DialogCartChangeRedesignBinding(view)
    }
}

package databinding

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R

class DialogSelectDeliverySearchBinding private constructor(val root: View) {
    val searchInput: EditText = root.requireViewById(R.id.searchInput)
    val nestedScroll: NestedScrollView = root.requireViewById(R.id.nestedScroll)
    val recycler: RecyclerView = root.requireViewById(R.id.recycler)
    val placeholder: TextView = root.requireViewById(R.id.placeholder)

    companion object {
        fun bind(view: View) = DialogSelectDeliverySearchBinding(view)
    }
}

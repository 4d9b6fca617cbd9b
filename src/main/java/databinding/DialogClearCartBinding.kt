package databinding

import android.view.View
import android.widget.Button
import ru.obterel.android.R

class DialogClearCartBinding private constructor(val root: View) {
    val btnYes: Button = root.requireViewById(R.id.btnYes)
    val btnNo: Button = root.requireViewById(R.id.btnNo)

    companion object {
        fun bind(view: View) = DialogClearCartBinding(view)
    }
}

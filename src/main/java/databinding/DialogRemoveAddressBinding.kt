package databinding

import android.view.View
import android.widget.Button
import ru.obterel.android.view.component.SheetHeaderView
import ru.obterel.android.R

class DialogRemoveAddressBinding private constructor(val root: View) {
    val btnConfirm: Button = root.requireViewById(R.id.btnConfirm)
    val btnCancel: Button = root.requireViewById(R.id.btnCancel)
    val header: SheetHeaderView = root.requireViewById(R.id.header)

    companion object {
        fun bind(view: View) = DialogRemoveAddressBinding(view)
    }
}

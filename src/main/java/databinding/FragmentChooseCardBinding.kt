package databinding

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashInput

class FragmentChooseCardBinding private constructor(val root: View) {
    val phoneET: GoulashInput = root.requireViewById(R.id.phoneET)
    val cardET: GoulashInput = root.requireViewById(R.id.cardET)
    val cvvET: GoulashInput = root.requireViewById(R.id.cvvET)
    val changeET: GoulashInput = root.requireViewById(R.id.changeET)
    val checkbox: CompoundButton = root.requireViewById(R.id.checkbox)
    val submitCardBtn: Button = root.requireViewById(R.id.submitCardBtn)

    companion object {
        fun bind(view: View) = FragmentChooseCardBinding(view)
    }
}

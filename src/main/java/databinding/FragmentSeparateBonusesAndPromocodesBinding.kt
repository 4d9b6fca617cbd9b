package databinding

import android.view.View
import android.widget.TextView
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashPartialBonusesView
import ru.obterel.android.view.component.design_system.GoulashPromocodesView

class FragmentSeparateBonusesAndPromocodesBinding private constructor(val root: View) {
    val tvTitle: TextView = root.requireViewById(R.id.tvTitle)
    val infoIcon: View = root.requireViewById(R.id.infoIcon)
    val bonusesView: GoulashPartialBonusesView = root.requireViewById(R.id.bonusesView)
    val promocodesView: GoulashPromocodesView = root.requireViewById(R.id.promocodesView)

    companion object {
        fun bind(view: View) = FragmentSeparateBonusesAndPromocodesBinding(view)
    }
}

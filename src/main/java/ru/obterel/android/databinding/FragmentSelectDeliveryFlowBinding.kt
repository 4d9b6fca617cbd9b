package ru.obterel.android.databinding

import android.view.View
import ru.obterel.android.R

class FragmentSelectDeliveryFlowBinding private constructor(val root: View) {
    val progress: LayoutProgressBinding = LayoutProgressBinding.bind(root.requireViewById(R.id.progress))
    val error: LayoutErrorBinding = LayoutErrorBinding.bind(root.requireViewById(R.id.error))

    companion object {
        fun bind(view: View) = FragmentSelectDeliveryFlowBinding(view)
    }
}

package databinding

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashProgress

class FragmentSavedAddressesBinding private constructor(val root: View) {
    val toolbarTitle: View = root.requireViewById(R.id.toolbarTitle)
    val addresses: RecyclerView = root.requireViewById(R.id.addresses)
    val loading = Loading(root.requireViewById(R.id.loading))
    val emptyState = FragmentAuthCartBinding.Layout(root.requireViewById(R.id.emptyState))

    class Loading(val root: View) {
        val progress: GoulashProgress = root.requireViewById(R.id.progress)
    }

    companion object {
        fun bind(view: View) = FragmentSavedAddressesBinding(view)
    }
}

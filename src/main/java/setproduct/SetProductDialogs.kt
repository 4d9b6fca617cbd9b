/*
 * Shows a bottom sheet for a catalog set that is passed in as a serializable argument: its title,
 * a photo description, the formatted price and an optional weight. Build the dialog with
 * newInstance, because the set is read back only from the arguments under ARG_SET.
 */
package setproduct

import utils.DeclensionUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import catalog.CatalogItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.obterel.android.R

class SetProductDialogs : BottomSheetDialogFragment() {

    /**
     * Read from the arguments on every access; null when the argument is missing or is not a set.
     */
    private val set: CatalogItem.Set?
        @Suppress("DEPRECATION")
        get() = arguments?.getSerializable(ARG_SET) as? CatalogItem.Set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_card_set_product, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a set, the layout stays as it was inflated.
        val set = set ?: return
        view.requireViewById<TextView>(R.id.setProductTitle).text = set.title
        view.requireViewById<View>(R.id.setProductPhoto).contentDescription = set.title
        view.requireViewById<TextView>(R.id.setProductPrice).text =
            getString(R.string.card_parts_price, DeclensionUtils.formatPrice(set.price))
        view.requireViewById<TextView>(R.id.setProductWeight).apply {
            // A null or blank weight hides the label entirely, so no empty line is left.
            if (set.weight.isNullOrBlank()) {
                visibility = View.GONE
            } else {
                text = set.weight
                visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val ARG_SET = "ru.obterel.android.SetProductDialogs.SET"

        fun newInstance(set: CatalogItem.Set) = SetProductDialogs().apply {
            arguments = Bundle().apply { putSerializable(ARG_SET, set) }
        }
    }
}

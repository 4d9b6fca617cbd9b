/*
 * A fragment listing combo modifier options under a group title, both read from its arguments.
 * newInstance stores the options as a serialized ArrayList and the title as a string;
 * onViewCreated builds one inflated row per option with its name and formatted price. Tapping a
 * row sends the option paired with ADD to the activity router under RESULT_KEY and closes the
 * screen, so the caller must listen for that key.
 */
package combo

import utils.DeclensionUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import catalog.ComboModifier
import ru.obterel.android.R
import ru.obterel.android.feature.catalog.screens.item.CartItemPresenter
import ru.obterel.android.view.base.BaseActivity

class ComboModifiersDialog : Fragment() {

    /**
     * Read from the arguments on each access; missing arguments yield an empty list, and entries
     * that are not ComboModifier are dropped instead of failing the cast.
     */
    private val models: List<ComboModifier>
        @Suppress("DEPRECATION")
        get() = (arguments?.getSerializable(ARG_MODELS) as? ArrayList<*>)
            ?.filterIsInstance<ComboModifier>()
            .orEmpty()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_card_combo_modifiers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.requireViewById<TextView>(R.id.comboTitle).text = arguments?.getString(ARG_GROUP_TITLE).orEmpty()

        val list = view.requireViewById<LinearLayout>(R.id.comboList)
        // Clears any children the layout declares before adding the rows.
        list.removeAllViews()
        models.forEach { model ->
            val row = layoutInflater.inflate(R.layout.item_card_combo_modifier, list, false)
            row.requireViewById<TextView>(R.id.comboName).text = model.name
            row.requireViewById<TextView>(R.id.comboPrice).text =
                getString(R.string.card_parts_price, DeclensionUtils.formatPrice(model.price))
            row.setOnClickListener { onModelClick(model) }
            list.addView(row)
        }
    }

    private fun onModelClick(model: ComboModifier) {
        val router = (requireActivity() as BaseActivity).router
        // Uses the activity-level router, so the result listener must be registered on that same
        // router.
        router.sendResult(RESULT_KEY, Pair(model, CartItemPresenter.Update.Type.ADD))
        router.exit()
    }

    companion object {
        const val RESULT_KEY = "selected_combo_modifier"

        private const val ARG_MODELS = "ru.obterel.android.ComboModifiersDialog.MODELS"
        private const val ARG_GROUP_TITLE = "ru.obterel.android.ComboModifiersDialog.GROUP_TITLE"

        fun newInstance(models: List<ComboModifier>, groupTitle: String) = ComboModifiersDialog().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_MODELS, ArrayList(models))
                putString(ARG_GROUP_TITLE, groupTitle)
            }
        }
    }
}

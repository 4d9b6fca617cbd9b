/*
 * Shows a bottom sheet that lists a catalog item's tag names, one text row per tag. newInstance
 * packs the tags into the arguments as a serializable ArrayList. The tags getter reads them back
 * each time it is accessed. onViewCreated inflates one row for each tag with a non-blank name.
 */
package ru.obterel.android.feature.catalog.screens.item.dialog.tags

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import catalog.CatalogItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ru.obterel.android.R

class TagsDialog : BottomSheetDialogFragment() {

    /**
     * Yields an empty list when the arguments or the entry are missing, and drops any element that
     * is not a Tag.
     */
    private val tags: List<CatalogItem.Tag>
        @Suppress("DEPRECATION")
        get() = (arguments?.getSerializable(ARG_TAGS) as? ArrayList<*>)
            ?.filterIsInstance<CatalogItem.Tag>()
            .orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_card_tags, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.requireViewById<LinearLayout>(R.id.tagsList)
        // Clears any existing rows first so tags are never listed twice.
        list.removeAllViews()
        tags.filter { it.name.isNotBlank() }.forEach { tag ->
            val row = layoutInflater.inflate(R.layout.item_card_tag_row, list, false) as TextView
            row.text = tag.name
            list.addView(row)
        }
    }

    companion object {
        private const val ARG_TAGS = "ru.obterel.android.TagsDialog.TAGS"

        fun newInstance(tags: List<CatalogItem.Tag>) = TagsDialog().apply {
            // Copied into an ArrayList because putSerializable needs a Serializable value and List
            // is only an interface.
            arguments = Bundle().apply { putSerializable(ARG_TAGS, ArrayList(tags)) }
        }
    }
}

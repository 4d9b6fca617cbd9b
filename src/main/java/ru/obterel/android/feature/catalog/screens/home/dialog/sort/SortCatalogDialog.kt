/*
 * Shows a bottom sheet of radio buttons for choosing the catalog sort order and stores the choice
 * as a string in AppSettings.catalogSort. Injection runs in onCreate, before the view exists.
 * onViewCreated pre-checks the button whose string matches the saved setting. It then saves the
 * new string and closes the sheet whenever the checked button changes.
 */
package ru.obterel.android.feature.catalog.screens.home.dialog.sort

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import appsettings.AppSettings
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import di.AppComponent
import di.parentComponent
import javax.inject.Inject
import ru.obterel.android.R

class SortCatalogDialog : BottomSheetDialogFragment() {

    @Inject
    lateinit var appSettings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injects before super.onCreate so appSettings is set by the time onViewCreated reads it;
        // the !! throws if no AppComponent is returned.
        parentComponent(AppComponent::class.java)!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_sort_catalog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val group = view.requireViewById<RadioGroup>(R.id.sortGroup)
        // Reverse lookup from the stored string to a radio id, falling back to the default button
        // for an unknown or unset value; for example "price_desc" checks sortPriceDesc.
        val checked = SORTS.entries.firstOrNull { it.value == appSettings.catalogSort }?.key ?: R.id.sortDefault
        // Checked before the listener is attached, so pre-selecting neither writes the setting nor
        // dismisses the sheet.
        group.check(checked)
        group.setOnCheckedChangeListener { _, id ->
            SORTS[id]?.let { appSettings.catalogSort = it }
            dismiss()
        }
    }

    companion object {
        /**
         * Radio id to stored string; the reverse lookup above relies on every string being
         * distinct.
         */
        private val SORTS = mapOf(
            R.id.sortDefault to "default",
            R.id.sortPriceAsc to "price_asc",
            R.id.sortPriceDesc to "price_desc",
            R.id.sortName to "name",
        )

        fun newInstance() = SortCatalogDialog()
    }
}

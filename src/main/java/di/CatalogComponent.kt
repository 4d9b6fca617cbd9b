package di

import ru.obterel.android.view.dialog.StopListDialog

/** The catalog's dialogs; the main screen's component serves them. */
interface CatalogComponent {
    fun inject(dialog: StopListDialog)
}

/*
 * Injection target that AppComponent gains by extending this interface.
 */
package di

import ru.obterel.android.view.dialog.StopListDialog

interface CatalogComponent {
    fun inject(dialog: StopListDialog)
}

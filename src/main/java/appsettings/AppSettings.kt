/*
 * Singleton over the private app_settings SharedPreferences, holding the catalog sort, the grid
 * flag and one-time flags for the bonus progress, update dialog and tutorial. Writes use apply and
 * are saved asynchronously; setting catalogSort also pushes the new value to catalogSortChanges,
 * which only observers subscribed at that moment receive.
 */
package appsettings

import android.content.Context
import io.reactivex.rxjava3.subjects.PublishSubject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppSettings @Inject constructor(context: Context) {

    private val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    val catalogSortChanges: PublishSubject<String> = PublishSubject.create()

    var catalogSort: String
        get() = prefs.getString("catalog_sort", "default")!!
        set(value) {
            prefs.edit().putString("catalog_sort", value).apply()
            catalogSortChanges.onNext(value)
        }

    /**
     * Grid layout is on when the key has never been stored.
     */
    fun getCatalogConfig() = CatalogConfig(prefs.getBoolean("catalog_grid", true))

    fun isBonusProgressShown() = prefs.getBoolean("bonus_progress_shown", false)

    fun setBonusProgressShown(shown: Boolean) = prefs.edit().putBoolean("bonus_progress_shown", shown).apply()

    fun isUpdateDialogShown() = prefs.getBoolean("update_dialog_shown", false)

    fun setUpdateDialogShown() = prefs.edit().putBoolean("update_dialog_shown", true).apply()

    fun isTutorialShown() = prefs.getBoolean("tutorial_shown", false)

    fun setTutorialShown() = prefs.edit().putBoolean("tutorial_shown", true).apply()
}

data class CatalogConfig(val isGrid: Boolean)

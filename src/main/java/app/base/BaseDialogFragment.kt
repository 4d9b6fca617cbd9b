/*
 * Base for Moxy bottom-sheet dialogs: subclasses supply an optional layout, theme, padding and
 * sizing, and the base inflates the layout, pads the root and, once the view exists, sizes the
 * sheet and opens it fully expanded. It also offers toast helpers and lookup of components from
 * enclosing scopes.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import di.component
import di.parentComponent
import extensions.dp
import moxy.MvpBottomSheetDialogFragment
import ru.obterel.android.R
import util.Analytics

abstract class BaseDialogFragment : MvpBottomSheetDialogFragment() {

    open fun getLayoutRes(): Int? = null

    open val themeResId: Int = 0

    /**
     * A theme id of 0 means none is set, so the dialog keeps the inherited theme.
     */
    override fun getTheme() = if (themeResId != 0) themeResId else super.getTheme()

    open fun getPeekHeight(): Int = 0

    open val contentPadding: Int = 0

    open fun getMarginDp(): Int = 0

    val analytics get() = Analytics

    open fun getAnalyticsScreenId(): Int = 0

    fun showMessage(message: String) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    fun showDefaultError() = showMessage(getString(R.string.error_default))

    fun hasComponent(type: Class<*>) = parentComponent(type) != null

    fun <C> getComponent(type: Class<C>): C = parentComponent(type)!!

    fun <C> requireComponent(type: Class<C>): C = component(type)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutRes()?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setPadding(contentPadding.dp, contentPadding.dp, contentPadding.dp, contentPadding.dp)
        // A positive margin wins over the peek percentage and is subtracted from the screen
        // height; with no margin, a peek of 60 on a 2000 px screen gives 2000 * 60 / 100 = 1200
        // px.
        val height = if (getMarginDp() > 0) resources.displayMetrics.heightPixels - getMarginDp().dp
        else resources.displayMetrics.heightPixels * getPeekHeight() / 100
        // With both getters left at 0 the height is 0, so the sheet keeps its default size and
        // state.
        if (height > 0) {
            view.minimumHeight = height
            (dialog as? BottomSheetDialog)?.behavior?.apply {
                peekHeight = height
                state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}

/*
 * Base for Moxy fragments that host their own Cicerone navigation: each subclass supplies a router
 * and navigator holder, and the fragment binds a lazily built AppNavigator over its child fragment
 * manager while resumed and unbinds it on pause. Back presses go to the child fragment first and
 * then unwind the child back stack, and the BaseView message and error methods are routed to
 * Messenger.
 */
package app.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.github.terrakok.cicerone.Navigator
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import com.github.terrakok.cicerone.androidx.AppNavigator
import di.ActivityComponent
import di.ApplicationComponent
import moxy.MvpAppCompatFragment
import notification.Messenger
import ru.obterel.android.ObterelApplication
import ru.obterel.android.R
import ru.obterel.android.view.base.BaseActivity

abstract class BaseFragment : MvpAppCompatFragment(), BaseView {

    abstract var router: Router

    abstract var holder: NavigatorHolder

    val globalRouter: Router get() = (requireActivity() as BaseActivity).router

    val navigatorFragmentManager: FragmentManager get() = childFragmentManager

    val appComponent: ApplicationComponent get() = (requireActivity().application as ObterelApplication).component

    val activityComponent: ActivityComponent get() = (requireActivity() as BaseActivity).getComponent()

    private val navigator by lazy { createNavigator() }

    /**
     * When the child stack has nothing left, exit goes to the parent BaseFragment's router, or to
     * the activity's router if there is no such parent, instead of finishing the activity.
     */
    open fun createNavigator(): Navigator = object : AppNavigator(requireActivity(), containerId, navigatorFragmentManager) {
        override fun activityBack() = ((parentFragment as? BaseFragment)?.router ?: globalRouter).exit()
    }

    abstract val layoutId: Int?

    open val containerId: Int get() = R.id.main_container

    open val hasToolbar: Boolean get() = true

    open fun getComponent(): Any? = null

    /**
     * Returns true when nothing is left to pop and the caller should handle back; a nested
     * BaseFragment returning false has consumed the press, and otherwise the router exits one
     * screen and the press counts as consumed.
     */
    open fun onBackPressed(): Boolean {
        if ((childFragmentManager.findFragmentById(containerId) as? BaseFragment)?.onBackPressed() == false) return false
        if (childFragmentManager.backStackEntryCount == 0) return true
        router.exit()
        return false
    }

    open fun hideKeyboardOnTouch(event: MotionEvent) = Unit

    open fun applyTitleStyles() = Unit

    open fun setupToolbar() = Unit

    fun openUrl(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyTitleStyles()
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        holder.setNavigator(navigator)
    }

    /**
     * The navigator is removed before super.onPause, so commands issued while paused are buffered
     * by the holder rather than applied to a paused fragment.
     */
    override fun onPause() {
        holder.removeNavigator()
        super.onPause()
    }

    override fun showMessage(message: Int) = Messenger.showMessage(this, message, Toast.LENGTH_SHORT)

    override fun showFormattedMessage(resId: Int, vararg formatArgs: Any) = showError(getString(resId, *formatArgs))

    override fun showError(error: String?) = if (error == null) showDefaultError() else Messenger.showText(this, error, Toast.LENGTH_SHORT)

    override fun handleError(e: Throwable) = showError(e.message)

    override fun showDefaultError() = showMessage(R.string.error_default)
}

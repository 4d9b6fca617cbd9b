/*
 * Base for Moxy fragments that get a flow Router and AppSettings by field injection and expose
 * them through getters, along with analytics, component lookup in parent scopes and toast errors.
 * The layout from getLayoutId is inflated if present, and applyInsets runs once the view is
 * created.
 */
package base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import appsettings.AppSettings
import com.github.terrakok.cicerone.Router
import di.parentComponent
import javax.inject.Inject
import moxy.MvpAppCompatFragment
import ru.obterel.android.R
import util.Analytics

abstract class BaseFragment : MvpAppCompatFragment() {

    /**
     * Both fields are lateinit and throw if read before a component has injected the fragment.
     */
    @Inject
    lateinit var flowRouter: Router

    @Inject
    lateinit var settings: AppSettings

    fun router(): Router = flowRouter

    fun analytics() = Analytics

    fun appSettings(): AppSettings = settings

    fun <C> getComponent(type: Class<C>): C = parentComponent(type)!!

    fun hasComponent(type: Class<*>) = parentComponent(type) != null

    open fun getLayoutId(): Int? = null

    fun showError(message: Int) = Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()

    /**
     * A null message falls back to the default error string.
     */
    fun showError(message: String?) = Toast.makeText(requireContext(), message ?: getString(R.string.error_default), Toast.LENGTH_SHORT).show()

    open fun applyInsets() = Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        getLayoutId()?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        applyInsets()
    }
}

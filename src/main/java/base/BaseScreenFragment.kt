/*
 * Base for Moxy screens with context shortcuts, the analytics object, component lookup in
 * enclosing scopes and the application's AppCache; it inflates layoutId when set and calls
 * setupInsets after the view is created.
 */
package base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import di.parentComponent
import moxy.MvpAppCompatFragment
import ru.obterel.android.ObterelApplication
import ru.obterel.android.data.cache.AppCache
import util.Analytics

abstract class BaseScreenFragment : MvpAppCompatFragment() {

    open val layoutId: Int? = null

    val screenContext: Context get() = requireContext()

    val appContext: Context get() = requireContext().applicationContext

    val analytics get() = Analytics

    fun hasComponent(type: Class<*>) = parentComponent(type) != null

    /**
     * Throws on the non-null assertion when no enclosing scope provides the type, so check
     * hasComponent first where it may be absent.
     */
    fun <C> getComponent(type: Class<C>): C = parentComponent(type)!!

    fun state(): AppCache = (requireActivity().application as ObterelApplication).component.appCache()

    open fun setupInsets() = Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        layoutId?.let { inflater.inflate(it, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupInsets()
    }
}

/*
 * Finds a DI component for a fragment. The nearest ancestor fragment exposing a component of the
 * requested type wins. Otherwise the hosting BaseActivity's component is cast to that type, which
 * throws ClassCastException on a mismatch.
 */
package di

import androidx.fragment.app.Fragment
import ru.obterel.android.view.base.BaseActivity

interface HasComponent<T> {
    fun getComponent(): T
}

fun <C> Fragment.parentComponent(type: Class<C>): C? = generateSequence(parentFragment) { it.parentFragment }
    .mapNotNull { (it as? HasComponent<*>)?.getComponent() }
    .firstOrNull { type.isInstance(it) }
    ?.let(type::cast)

fun <C> Fragment.component(type: Class<C>): C = parentComponent(type) ?: type.cast((requireActivity() as BaseActivity).getComponent())!!

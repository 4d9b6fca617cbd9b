package di

import androidx.fragment.app.Fragment
import ru.obterel.android.view.base.BaseActivity

interface HasComponent<T> {
    fun getComponent(): T
}

/** The component of [type] that the nearest enclosing fragment hands down (a HasComponent), or null. */
fun <C> Fragment.parentComponent(type: Class<C>): C? = generateSequence(parentFragment) { it.parentFragment }
    .mapNotNull { (it as? HasComponent<*>)?.getComponent() }
    .firstOrNull { type.isInstance(it) }
    ?.let(type::cast)

/** The component of [type] that an enclosing fragment hands down, else the activity's. */
fun <C> Fragment.component(type: Class<C>): C = parentComponent(type) ?: type.cast((requireActivity() as BaseActivity).getComponent())!!

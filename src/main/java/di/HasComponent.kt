package di

import androidx.fragment.app.Fragment

interface HasComponent<T> {
    fun getComponent(): T
}

/** The component of [type] that the nearest enclosing fragment hands down (a HasComponent), or null. */
fun <C> Fragment.parentComponent(type: Class<C>): C? = generateSequence(parentFragment) { it.parentFragment }
    .mapNotNull { (it as? HasComponent<*>)?.getComponent() }
    .firstOrNull { type.isInstance(it) }
    ?.let(type::cast)

package base

import android.view.View
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The binding of the fragment's current view, made by [bind] once per view. */
fun <T> Fragment.viewBinding(bind: (View) -> T): ReadOnlyProperty<Fragment, T> = object : ReadOnlyProperty<Fragment, T> {
    private var view: View? = null
    private var binding: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val current = thisRef.requireView()
        if (current !== view) {
            binding = bind(current)
            view = current
        }
        @Suppress("UNCHECKED_CAST")
        return binding as T
    }
}

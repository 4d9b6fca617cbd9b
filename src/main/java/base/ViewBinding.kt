/*
 * Property delegates that create a view binding lazily from the fragment's current view and
 * rebuild it when the view is recreated, optionally running a cleanup callback when each view's
 * lifecycle is destroyed.
 */
package base

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <T> Fragment.viewBinding(viewBinder: (View) -> T, viewDestroyed: ((T) -> Unit)? = null): ReadOnlyProperty<Fragment, T> =
    object : ReadOnlyProperty<Fragment, T> {
        private var view: View? = null
        private var binding: T? = null

        override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
            val current = thisRef.requireView()
            // Comparing by identity detects a view recreated after onDestroyView, so a binding for
            // an old view is never returned; reading with no view throws from requireView.
            if (current !== view) {
                val created = viewBinder(current)
                binding = created
                view = current
                if (viewDestroyed != null) thisRef.viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onDestroy(owner: LifecycleOwner) = viewDestroyed(created)
                })
            }
            @Suppress("UNCHECKED_CAST")
            return binding as T
        }
    }

fun <T> Fragment.viewBinding(viewBinder: (View) -> T): ReadOnlyProperty<Fragment, T> = viewBinding(viewBinder, null)

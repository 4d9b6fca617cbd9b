/*
 * Builds a tooltip balloon from a string resource, with padding, dismissal on click, and a
 * lifecycle tied to the fragment's view. The fragment's view must already exist, because
 * viewLifecycleOwner is read here.
 */
package tooltip

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.skydoves.balloon.Balloon

object BalloonFactory {

    fun create(fragment: Fragment, @StringRes text: Int): Balloon = Balloon.Builder(fragment.requireContext())
        .setText(fragment.getString(text))
        .setPadding(12)
        .setDismissWhenClicked(true)
        .setLifecycleOwner(fragment.viewLifecycleOwner)
        .build()
}

/*
 * Shows toast messages from a fragment. Every overload ends in showText, which takes the
 * fragment's context and throws if the fragment is not attached.
 */
package notification

import android.widget.Toast
import androidx.fragment.app.Fragment

object Messenger {

    fun showMessage(fragment: Fragment, message: Int, duration: Int) = showText(fragment, fragment.getString(message), duration)

    fun showMessage(fragment: Fragment, message: String, duration: Int) = showText(fragment, message, duration)

    fun showText(fragment: Fragment, text: String, duration: Int) {
        Toast.makeText(fragment.requireContext(), text, duration).show()
    }

    fun showToast(fragment: Fragment, text: String, duration: Int) = showText(fragment, text, duration)
}

package tooltip

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.skydoves.balloon.Balloon

/** Tooltips with a text, closed by a tap, gone with the fragment's view. */
object BalloonFactory {

    fun create(fragment: Fragment, @StringRes text: Int): Balloon = Balloon.Builder(fragment.requireContext())
        .setText(fragment.getString(text))
        .setPadding(12)
        .setDismissWhenClicked(true)
        .setLifecycleOwner(fragment.viewLifecycleOwner)
        .build()
}

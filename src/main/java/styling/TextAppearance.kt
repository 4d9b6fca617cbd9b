/*
 * Lets a text view pick one of the shared style resources through a selector and applies it as its
 * text appearance.
 */
package styling

import android.widget.TextView
import ru.obterel.android.R

object StyleSet {
    val companyNameStyle = R.style.CompanyName
    val companyVersionStyle = R.style.CompanyVersion
}

fun TextView.applyTextAppearance(selector: (StyleSet) -> Int) = setTextAppearance(selector(StyleSet))

/*
 * Shows one onboarding page whose layout and two-part title come entirely from fragment arguments.
 * newInstance packs a layout id, two string resource ids and a coloring flag into the arguments
 * bundle. getLayoutId reads the layout back, and onViewCreated joins the two strings with a space
 * into the title view, coloring one part with the orange color resource. The flag picks the
 * colored part: the first when true, otherwise the second. The arguments must exist before the
 * layout is requested, because requireArguments throws when they are missing.
 */
package onboarding.tutorial

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.base.BaseFragment2
import ru.obterel.android.R

class OnboardingPageFragment : BaseFragment2() {

    /**
     * The layout id is whatever newInstance stored, so every page of the flow can use a different
     * layout with this one class.
     */
    override fun getLayoutId() = requireArguments().getInt(EXTRA_LAYOUT)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the value is already in place while the base class
        // runs its own onCreate.
        shouldRetainState = false
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireViewById throws if the page layout has no view with this id, so every layout
        // passed to newInstance needs a TextView named title.
        val title = view.requireViewById<TextView>(R.id.title)
        title.text = buildTitle(
            requireArguments().getInt(EXTRA_TITLE_PART1),
            requireArguments().getInt(EXTRA_TITLE_PART2),
            requireArguments().getBoolean(EXTRA_TITLE_COLORED1)
        )
    }

    /**
     * Example: with parts "Hello" and "world" and the flag false, the builder holds "Hello " and
     * then "world", and the span covers indices 6 to 11, so only "world" is colored.
     */
    private fun buildTitle(titlePart1: Int, titlePart2: Int, coloredFirstPart: Boolean): SpannedString {
        val highlightColor = ContextCompat.getColor(
            requireContext(),
            R.color.orange
        )
        val sBuilder = SpannableStringBuilder()

        // First Part
        if (coloredFirstPart) {
            // Apply color to the first part
            val colorSpan = ForegroundColorSpan(highlightColor)
            // The start and end are taken from the builder length around the append, so the span
            // covers exactly the appended text; here the start is 0.
            val startPositionPartOne = sBuilder.length
            sBuilder.append(getString(titlePart1))
            val endPositionPartOne = sBuilder.length
            // With an exclusive end, the space and second part appended afterwards do not grow the
            // span and stay uncolored.
            sBuilder.setSpan(colorSpan, startPositionPartOne, endPositionPartOne, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            // Second Part
            sBuilder.append(" ")
            sBuilder.append(getString(titlePart2))
        } else {
            // First Part
            sBuilder.append(getString(titlePart1))

            // Second part
            sBuilder.append(" ")
            val colorSpan = ForegroundColorSpan(highlightColor)
            // The start is measured after the space is appended, so the separating space is never
            // colored.
            val startPositionPartTwo = sBuilder.length
            sBuilder.append(getString(titlePart2))
            val endPositionPartTwo = sBuilder.length
            sBuilder.setSpan(colorSpan, startPositionPartTwo, endPositionPartTwo, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        // Returns an immutable copy holding both the text and its color span.
        return SpannedString(sBuilder)
    }

    companion object {
        fun newInstance(
            @LayoutRes onboardingLayout: Int,
            @StringRes titlePart1: Int,
            @StringRes titlePart2: Int,
            isTitleColoredPart1: Boolean = false
        ): OnboardingPageFragment {
            return OnboardingPageFragment().apply {
                // Sized for the four entries below; the coloring flag defaults to false, so the
                // second part is highlighted unless the caller asks otherwise.
                arguments = Bundle(4).apply {
                    putInt(EXTRA_LAYOUT, onboardingLayout)
                    putInt(EXTRA_TITLE_PART1, titlePart1)
                    putInt(EXTRA_TITLE_PART2, titlePart2)
                    putBoolean(EXTRA_TITLE_COLORED1, isTitleColoredPart1)
                }
            }
        }

        /**
         * The keys are private, so only newInstance writes these arguments and only this class
         * reads them.
         */
        private const val EXTRA_LAYOUT = "ru.goulash.losossir.extra.LAYOUT"
        private const val EXTRA_TITLE_PART1 = "ru.goulash.losossir.extra.TITLE_PART1"
        private const val EXTRA_TITLE_PART2 = "ru.goulash.losossir.extra.TITLE_PART2"
        private const val EXTRA_TITLE_COLORED1 = "ru.goulash.losossir.extra.TITLE_COLORED1"
    }
}

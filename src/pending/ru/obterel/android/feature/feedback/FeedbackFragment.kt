package ru.obterel.android.feature.feedback

import androidx.fragment.app.Fragment

class FeedbackFragment : Fragment() {
    companion object {
        fun newInstance(url: String) = FeedbackFragment()
    }
}

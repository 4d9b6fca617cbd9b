package ru.obterel.android.feature.user_year_review.flow

import androidx.fragment.app.Fragment

class UserYearReviewFragment : Fragment() {
    companion object {
        fun getPreviewFilePath(): String = TODO("joins later")
    }
}

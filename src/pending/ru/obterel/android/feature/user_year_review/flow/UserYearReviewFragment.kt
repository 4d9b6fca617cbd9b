package ru.obterel.android.feature.user_year_review.flow

import androidx.fragment.app.Fragment

class UserYearReviewFragment : Fragment() {
    fun restart(): Unit = TODO("joins later")

    companion object {
        fun getPreviewFilePath(): String = TODO("joins later")
    }
}

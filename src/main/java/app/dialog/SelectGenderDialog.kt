/*
 * Bottom sheet that lets the user tap one of two text views and returns an Int code through the
 * Fragment Result API, keyed by REQUEST_KEY with the value under RESULT_KEY.
 */
package app.dialog

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogSelectGenderBinding

class SelectGenderDialog : BaseBottomSheet() {

    companion object {
        const val REQUEST_KEY = "ru.goulash.losossir.SelectGenderDialog.request_key"
        const val RESULT_KEY = "ru.goulash.losossir.SelectGenderDialog.result_key"

        fun newInstance() = SelectGenderDialog()
    }

    private val binding by viewBinding(DialogSelectGenderBinding::bind)

    override fun getLayoutRes() = R.layout.dialog_select_gender

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The male view sends code 1 and the female view sends code 2, which listeners read with
        // getInt(RESULT_KEY).
        binding.maleTextView.setOnClickListener { setResultAndDismiss(1) }
        binding.femaleTextView.setOnClickListener { setResultAndDismiss(2) }
    }

    /**
     * Both taps use this helper, so each pick posts exactly one result and then closes the sheet.
     */
    private fun setResultAndDismiss(value: Int) {
        setFragmentResult(REQUEST_KEY, bundleOf(RESULT_KEY to value))
        dismiss()
    }
}

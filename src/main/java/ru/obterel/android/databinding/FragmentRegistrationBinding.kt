package ru.obterel.android.databinding

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import com.facebook.shimmer.ShimmerFrameLayout
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashInputLayout
import ru.obterel.android.view.component.design_system.GoulashToolbar

class FragmentRegistrationBinding private constructor(val root: View) {
    class Shimmer(val root: ShimmerFrameLayout)
    class Info(val root: View)

    private fun input(id: Int): GoulashInputLayout = root.requireViewById(id)

    val toolbar: GoulashToolbar = root.requireViewById(R.id.toolbar)
    val saveButton: Button = root.requireViewById(R.id.saveButton)
    val regNumberNotFoundMessage: View = root.requireViewById(R.id.regNumberNotFoundMessage)
    val regPhoneInputLayout = input(R.id.regPhoneInputLayout)
    val nameInputLayout = input(R.id.nameInputLayout)
    val emailInputLayout = input(R.id.emailInputLayout)
    val genderInputLayout = input(R.id.genderInputLayout)
    val birthdayInputLayout = input(R.id.birthdayInputLayout)
    val removeProfile: View = root.requireViewById(R.id.removeProfile)
    val agreementSwitch: CompoundButton = root.requireViewById(R.id.agreementSwitch)
    val consentCheckBox: CompoundButton = root.requireViewById(R.id.consentCheckBox)
    val appVersionText: TextView = root.requireViewById(R.id.appVersionText)
    val androidVersionText: TextView = root.requireViewById(R.id.androidVersionText)
    val shimmerLayout = Shimmer(root.requireViewById(R.id.shimmerLayout))
    val scrollView: View = root.requireViewById(R.id.scrollView)
    val birthdayPromotion: View = root.requireViewById(R.id.birthdayPromotion)
    val removeProfileInfo = Info(root.requireViewById(R.id.removeProfileInfo))

    companion object {
        fun bind(view: View) = FragmentRegistrationBinding(view)
    }
}

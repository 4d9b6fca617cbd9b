/*
 * Registration screen for the bonus program: it collects name, surname, gender and birthday, sends
 * every edit and tap to the injected presenter, and draws whatever the presenter pushes back
 * through the view methods. The Dagger component is built and injected in onCreate before the
 * superclass runs, and providePresenter then hands that injected instance to Moxy. Gender comes
 * back from a child dialog through a fragment result listener, and birthday comes from a bottom
 * sheet date picker. Both paths clear the field's error state before they notify the presenter.
 */
package ru.obterel.android.feature.bonus.registration

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.DatePicker
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.core.widget.doAfterTextChanged
import app.base.BaseFragment
import base.viewBinding
import components.DaggerBonusComponent
import components.BonusComponent as RegistrationBonusComponent
import cards.CardType
import com.google.android.material.bottomsheet.BottomSheetDialog
import databinding.FragmentRegistrationBonusBinding
import di.HasComponent as ComponentProvider
import app.dialog.SelectGenderDialog
import utils.DateFormatter
import util.applyInsets
import maskslots.PhoneMaskFormats
import masking.MaskDescriptor
import masking.Mask as MaskedText
import models.User
import modules.FragmentModule
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import ru.obterel.android.R
import ru.obterel.android.AppRouter
import ru.obterel.android.view.component.design_system.GoulashButton
import views.RegistrationBonusView
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class RegistrationBonusFragment : BaseFragment(), RegistrationBonusView, ComponentProvider<RegistrationBonusComponent> {

    companion object {
        fun newFragment(): RegistrationBonusFragment = RegistrationBonusFragment()
    }

    private val binding by viewBinding(FragmentRegistrationBonusBinding::bind)

    @Inject
    @InjectPresenter
    lateinit var presenter: RegistrationBonusPresenter

    @Inject
    override lateinit var holder: NavigatorHolder

    @Inject
    override lateinit var router: Router

    private var component: RegistrationBonusComponent? = null

    /**
     * Throws if called before initComponent has run in onCreate, because the component stays null
     * until then.
     */
    override fun getComponent(): RegistrationBonusComponent = component!!

    override val layoutId = R.layout.fragment_registration_bonus

    override val containerId = R.id.fr_container_main

    /**
     * Returns the Dagger-injected field rather than building a new presenter, so the presenter
     * Moxy keeps is the one wired with injected dependencies.
     */
    @ProvidePresenter
    fun providePresenter(): RegistrationBonusPresenter = presenter

    private fun initComponent() {
        component = DaggerBonusComponent.builder()
            .appComponent(appComponent)
            .activityComponent(activityComponent)
            .fragmentModule(FragmentModule(this))
            .build()
        component!!.inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the lateinit presenter is already set if the superclass's
        // presenter setup calls providePresenter there.
        initComponent()
        super.onCreate(savedInstanceState)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The bottom inset goes on the content container and the top inset goes on the toolbar, so
        // the form stays clear of both system bars.
        binding.parentContainer.applyInsets { container, insets ->
            container.updatePadding(bottom = insets.bottom)
        }
        binding.toolbar.applyInsets { toolbar, insets ->
            toolbar.updatePadding(top = insets.top)
        }
        binding.toolbar.setOnClickListener {
            router.exit()
        }

        // Each change sends the whole current text, not just the typed difference, so the
        // presenter always holds the latest full value.
        binding.inputName.doAfterTextChanged {
            presenter.onNameChanged(it.toString())
        }

        binding.inputSurname.doAfterTextChanged {
            presenter.onSurnameChanged(it.toString())
        }

        // The choice is not returned here; it arrives later through the listener that
        // registerGenderResultListener sets up with the same dialog's request key.
        binding.inputGender.setOnClickListener {
            SelectGenderDialog.newInstance().show(childFragmentManager, "ru.goulash.losossir.SelectGenderDialog")
        }
        // Bound to viewLifecycleOwner, so it has to be registered after the view exists, and it is
        // registered again each time the view is recreated.
        registerGenderResultListener()

        binding.inputBirthday.setOnClickListener {
            presenter.onBirthdayClick()
        }

        binding.bShop.setOnClickListener {
            presenter.onSubmitClick()
        }
    }

    /**
     * Builds one message per error and joins them with ", ". For example, name and gender errors
     * give "<name message>, <gender message>", and an empty list gives "".
     */
    private fun errorsToText(errors: List<RegistrationError>) =
        errors.map { getString(it.messageResId()) }.joinToString(", ")

    /**
     * Produces "<promo start> <program link> <offer text> <title link>". Each link span runs from
     * the length saved before its text was appended to the length after, so it covers exactly that
     * inserted text.
     */
    private fun buildPromoText(title: String, id: Int): SpannableStringBuilder {
        val spannable = SpannableStringBuilder()
        spannable.append(getString(R.string.bonus_registration_promo_start)).append(" ")
        // bonus program
        var start = spannable.length
        spannable.append(getString(R.string.bonus_registration_promo_start_2))
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                router.navigateTo(AppRouter.bonusProgramScreen())
            }
        }, start, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.append(" ").append(getString(R.string.offer_bonus)).append(" ")
        // bonus card
        start = spannable.length
        spannable.append(title)
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                router.navigateTo(AppRouter.cardScreen(CardType.BONUS_CARD))
            }
        }, start, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannable
    }

    /**
     * Codes 1 and 2 map to labels, and anything else, including null and 0, shows an empty field.
     */
    private fun genderToText(sex: Int?) = when (sex) {
        1 -> getString(R.string.text_male)
        2 -> getString(R.string.text_female)
        else -> ""
    }

    private fun registerGenderResultListener() {
        // A bundle without the result key gives 0, which clears the field text but is still passed
        // on to the presenter.
        childFragmentManager.setFragmentResultListener(
            "ru.goulash.losossir.SelectGenderDialog.request_key",
            viewLifecycleOwner
        ) { _, bundle ->
            val result = bundle.getInt("ru.goulash.losossir.SelectGenderDialog.result_key")
            binding.inputGender.showError(false)
            binding.inputGender.setText(genderToText(result))
            presenter.onGenderSelected(result)
        }
    }

    override fun showBirthdayPicker(userBirthday: Date?) {
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        bottomSheetDialog.setContentView(R.layout.dialog_birthday)

        val calendar = Calendar.getInstance()
        val datePicker: DatePicker? = bottomSheetDialog.findViewById(R.id.datePicker)
        // Caps the picker at the current moment, so future birthdays cannot be chosen.
        datePicker?.maxDate = calendar.timeInMillis
        val button: GoulashButton? = bottomSheetDialog.findViewById(R.id.btnConfirmBirthday)
        button?.setOnClickListener {
            val day = datePicker!!.dayOfMonth
            val month = datePicker.month
            val year = datePicker.year
            // Sets the chosen day at 12:00:00 local time. For example, 5 March 1990 (month index
            // 2) becomes 1990-03-05 12:00:00, so a time zone shift of less than twelve hours keeps
            // the same calendar day.
            calendar[year, month, day, 12, 0] = 0
            presenter.onBirthdaySelected(calendar.time)
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.show()
    }

    /**
     * Only non-empty name, surname and phone overwrite the fields, so text the user already typed
     * survives when these are missing.
     */
    override fun bindUser(user: User) {
        if (!user.name.isNullOrEmpty()) {
            binding.inputName.setText(user.name)
        }
        if (!user.phone.isNullOrEmpty()) {
            // The raw phone number is run through the phone mask for display, and the field is
            // then locked because the number comes from the account.
            val masked: MaskedText = MaskDescriptor(PhoneMaskFormats.PHONE_NUMBER, true)
            masked.insert(user.phone)
            binding.inputPhone.setText(masked.toString())
            binding.inputPhone.isEnabled = false
        }
        if (!user.surname.isNullOrEmpty()) {
            binding.inputSurname.setText(user.surname)
        }
        user.birthday?.date?.let { setBirthday(Date(it)) }
        // Gender stays editable only while unknown. For example, sex = 1 shows the male label with
        // the field disabled.
        binding.inputGender.isEnabled = user.sex == null || user.sex == 0
        binding.inputGender.setText(genderToText(user.sex))
    }

    override fun setProgressVisible(value: Boolean) {
        binding.blocker.root.isVisible = value
    }

    override fun setBirthdayPromotionVisible(isEnabled: Boolean) {
        binding.birthdayPromotion.isVisible = isEnabled
    }

    /**
     * Also disables the field, so once a birthday is set, tapping it no longer opens the picker on
     * this screen.
     */
    override fun setBirthday(time: Date) {
        val birthdayText = DateFormatter.formatDate(DateFormatter.DateFormat.DATE_BIRTHDAY, time)
        with(binding) {
            inputBirthday.showError(false)
            inputBirthday.isEnabled = false
            inputBirthday.setText(String.format(birthdayText, time))
        }
    }

    override fun setPromoText(title: String, id: Int) {
        binding.tvPromo.text = buildPromoText(title, id)
        // Without this movement method the ClickableSpan links in the promo text would not receive
        // taps.
        binding.tvPromo.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Shows one combined message and flags each listed field. Fields not in the list keep their
     * current error state, because nothing here clears them.
     */
    override fun showErrors(errors: List<RegistrationError>) {
        showError(getString(R.string.bonus_registration_error_fields, errorsToText(errors)))

        errors.forEach { error ->
            when (error) {
                is RegistrationError.BirthdayError -> binding.inputBirthday.showError(true)
                is RegistrationError.NameError -> binding.inputName.showError(true)
                is RegistrationError.PhoneError -> binding.inputPhone.showError(true)
                is RegistrationError.SurnameError -> binding.inputSurname.showError(true)
                is RegistrationError.GenderError -> binding.inputGender.showError(true)
                else -> {}
            }
        }
    }

    override fun showNameError() {
        binding.inputName.showError(true)
    }

    override fun notifyResultSent() {
        // Sends an empty payload under this key, so a listener can only tell that registration
        // finished.
        globalRouter.sendResult("REQUEST_KEY_REGISTRATION_BONUS", "")
    }

}

/*
 * Shows the user's profile for editing. It works as the Moxy view of EditProfilePresenter: typing,
 * clicks, switches and dialog results are passed to the presenter, and the presenter calls back
 * the view methods to draw the profile, loading state, birthday, validation errors and field
 * restrictions. The dependency component is built and injected in onCreate before anything else,
 * so the router, navigator holder and presenter are ready. The gender and remove-profile dialogs
 * run in the child fragment manager and send their answers back through result listeners keyed by
 * request strings.
 */
package ru.obterel.android.feature.profile

import utils.DateFormatter
import config.BuildOptions
import di.EditProfileComponent
import di.DaggerEditProfileComponent
import modules.FragmentModule
import extensions.gone
import extensions.visible
import app.base.BaseFragment
import base.viewBinding
import app.dialog.SelectGenderDialog
import models.User as Profile
import models.User
import profile.dialog.ConfirmationRemoveProfileDialog
import di.HasComponent as ComponentProvider
import ru.obterel.android.AppRouter
import ru.obterel.android.R
import ru.obterel.android.databinding.FragmentRegistrationBinding
import ru.obterel.android.feature.profile.EditProfileView.ValidationError
import ru.obterel.android.view.component.design_system.GoulashButton
import masking.Mask as MaskedText
import masking.MaskDescriptor
import maskslots.PhoneMaskFormats
import watchers.MaskedInputSource as MaskWatcher
import watchers.MaskedTextWatcher
import insets.applyInsets
import insets.marginBottom
import insets.paddingTop
import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.BidiFormatter
import android.view.View
import android.widget.DatePicker
import androidx.core.view.isVisible
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar
import java.util.Date
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router

class EditProfileFlowFragment : BaseFragment(), EditProfileView, ComponentProvider<EditProfileComponent> {
    override val layoutId = R.layout.fragment_registration
    override val containerId = R.id.containerEditProfile

    /**
     * Stays null until onCreate runs initComponent, so getComponent throws NullPointerException if
     * it is called earlier.
     */
    private var component: EditProfileComponent? = null

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder

    @Inject
    @InjectPresenter
    lateinit var presenter: EditProfilePresenter

    private var phoneWatcher: MaskWatcher? = null

    private val binding by viewBinding { FragmentRegistrationBinding.bind(it) }

    @ProvidePresenter
    fun providePresenter() = presenter

    private fun initComponent() {
        component = DaggerEditProfileComponent.builder()
            .host(appComponent)
            .fragmentModule(FragmentModule(this))
            .build()
    }

    override fun getComponent(): EditProfileComponent = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so that providePresenter, which reads the lateinit
        // presenter, has a value when the base class asks for it; the other order would throw
        // UninitializedPropertyAccessException.
        initComponent()
        component!!.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // The listeners are tied to viewLifecycleOwner, so they are dropped with the view and
        // registered again on each onViewCreated.
        registerResultListeners()
    }

    private fun registerResultListeners() {
        // Gets the choice from the SelectGenderDialog shown at the gender field. If the result key
        // is missing, Bundle.getInt returns 0, which getGenderText shows as "not specified".
        childFragmentManager.setFragmentResultListener(
            "ru.goulash.losossir.SelectGenderDialog.request_key", viewLifecycleOwner
        ) { _, bundle ->
            val sex = bundle.getInt("ru.goulash.losossir.SelectGenderDialog.result_key")
            presenter.onSexSelected(sex)
            // The field text is set here right away, rather than waiting for the presenter to send
            // a new profile.
            binding.genderInputLayout.setText(getGenderText(sex))
        }

        childFragmentManager.setFragmentResultListener(
            "ru.goulash.losossir.ConfirmationRemoveProfileDialog.REQUEST_KEY", viewLifecycleOwner
        ) { _, bundle ->
            val confirmed = bundle.getBoolean("ru.goulash.losossir.ConfirmationRemoveProfileDialog.CONFIRM")
            // A missing CONFIRM key reads as false, so only an explicit true removes the profile.
            if (confirmed) presenter.removeProfile()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        with(binding) {
            toolbar.setOnClickListener { router.exit() }

            toolbar.setOnActionClickListener {
                presenter.onToolbarActionClick()
            }

            saveButton.setText(getString(R.string.str_change_data))
            saveButton.setOnClickListener { presenter.onSaveClick() }
            regNumberNotFoundMessage.gone()
            regPhoneInputLayout.visible()
            // The phone is shown but can't be edited on this screen.
            regPhoneInputLayout.isEnabled = false

            // The strict phone mask is attached as a watcher, so any text that reaches the field
            // follows the phone format.
            val mask = MaskDescriptor.create(PhoneMaskFormats.PHONE_NUMBER)
            mask.setStrictInput(true)
            phoneWatcher = MaskedTextWatcher(mask)
            regPhoneInputLayout.attachWatcher(phoneWatcher!!)
            nameInputLayout.setOnTextChangedListener { presenter.onNameChanged(it.toString()) }
            emailInputLayout.setOnTextChangedListener { presenter.onEmailChanged(it.toString()) }
            genderInputLayout.setOnClickListener {
                // The dialog is shown in the child fragment manager, which is where the listener
                // registered for its result is.
                SelectGenderDialog
                    .newInstance()
                    .show(childFragmentManager, "ru.goulash.losossir.SelectGenderDialog")
            }
            birthdayInputLayout.setOnClickListener {
                showDatePicker()
            }
            // Removal happens only after the confirmation result arrives in the listener in
            // registerResultListeners.
            removeProfile.setOnClickListener {
                ConfirmationRemoveProfileDialog()
                    .show(childFragmentManager, "ru.goulash.losossir.ConfirmationRemoveProfileDialog.TAG")
            }
            agreementSwitch.setOnCheckedChangeListener { _, isChecked ->
                presenter.onAgreementChanged(isChecked)
            }
            consentCheckBox.setOnCheckedChangeListener { _, isChecked ->
                presenter.onConsentChanged(isChecked)
            }
            appVersionText.text = getString(R.string.str_v_version, BuildOptions.VERSION_NAME)
            androidVersionText.text =
                getString(R.string.str_current_android, Build.VERSION.SDK_INT.toString())
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        binding.toolbar.applyInsets { paddingTop() }
        binding.removeProfile.applyInsets { marginBottom() }
    }

    private fun getGenderText(sex: Int?): String {
        return when (sex) {
            1 -> getString(R.string.text_male)
            2 -> getString(R.string.text_female)
            else -> getString(R.string.text_not_specified)
        }
    }

    override fun goBack() {
        router.exit()
    }

    private fun showDatePicker() {
        // The picker is not opened here. The presenter decides whether to open it, and if so calls
        // showBirthdayPicker.
        presenter.onBirthdayClick()
    }

    /**
     * The shimmer placeholder takes the place of the scroll view, and its animation starts or
     * stops together with its visibility.
     */
    override fun showLoading(isVisible: Boolean) = with(binding) {
        if (isVisible) {
            shimmerLayout.root.visible()
            shimmerLayout.root.startShimmer()
            scrollView.gone()
        } else {
            shimmerLayout.root.gone()
            shimmerLayout.root.stopShimmer()
            scrollView.visible()
        }
    }

    override fun showProfile(user: Profile) {
        // The hint depends on whether the phone is null or blank. For example, a phone of null, ""
        // or " " gives the "add phone number" hint, and any other value gives the plain phone
        // label.
        binding.regPhoneInputLayout.setHint(
            user.phone.takeIf { it != null && !it.isBlank() }
                ?.let { getString(R.string.phone) } ?: getString(
                R.string.add_phone_number
            )
        )
        // The phone is shown formatted by the phone mask
        val mask: MaskedText = MaskDescriptor(PhoneMaskFormats.PHONE_NUMBER, true)
        mask.insert(user.phone)
        // The BidiFormatter wrap keeps the formatted number in the right direction in
        // right-to-left layouts.
        binding.regPhoneInputLayout.setText(BidiFormatter.getInstance().unicodeWrap(mask.toString()))
        binding.nameInputLayout.setText(user.name)
        binding.emailInputLayout.setText(user.email)
        // Comparing to true maps a null flag to unchecked.
        binding.agreementSwitch.isChecked = user.agreementAccepted == true
        binding.consentCheckBox.isChecked = user.consentGiven == true
        binding.genderInputLayout.setText(getGenderText(user.sex))
    }

    override fun openMainScreen() {
        // Replaces the whole global back stack with the main screen, while goBack and closeScreen
        // only leave this screen through the local router.
        globalRouter.newRootScreen(
            AppRouter.mainScreen()
        )
    }

    override fun closeScreen() {
        router.exit()
    }

    override fun showBirthday(date: Date) {
        val birthdayText =
            DateFormatter.formatDate(DateFormatter.DateFormat.DATE_BIRTHDAY, date)
        binding.birthdayInputLayout.setText(String.format(birthdayText, date))
    }

    override fun showBirthdayPicker() {
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.dialog_birthday)

        // Holds the current moment. It sets maxDate so future dates can't be picked, and is then
        // reused to build the chosen date.
        val calendar = Calendar.getInstance()

        val datePicker = dialog.findViewById<DatePicker>(R.id.datePicker)
        datePicker?.maxDate = calendar.timeInMillis

        val btnConfirm = dialog.findViewById<GoulashButton>(R.id.btnConfirmBirthday)
        btnConfirm?.setOnClickListener {
            val day = datePicker!!.dayOfMonth
            val month = datePicker.month
            val year = datePicker.year

            // DatePicker months start at zero, so year 1990, month 4 and day 15 give 15 May 1990.
            // The time of day is fixed at 12:00:00 and does not follow the current time.
            calendar.set(year, month, day, 12, 0, 0)

            presenter.onBirthdaySelected(calendar.time)
            // Once a birthday is picked, the email field is marked as required.
            binding.emailInputLayout.setNeedShowRequiredSymbol(true)
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun setBirthdayPromotionVisible(isVisible: Boolean) {
        binding.birthdayPromotion.isVisible = isVisible
    }

    override fun setRemoveProfileVisible(value: Boolean) {
        binding.removeProfileInfo.root.isVisible = value
    }

    override fun showValidationErrors(errors: Set<ValidationError>) {
        with(binding) {
            // An empty set leaves the screen unchanged. Otherwise each error marks its field, then
            // one general message is shown.
            if (errors.isNotEmpty()) {
                errors.forEach { error ->
                    when (error) {
                        ValidationError.EMPTY_NAME -> binding.nameInputLayout.showError(true)
                        ValidationError.EMPTY_EMAIL -> binding.emailInputLayout.showError(true)
                        ValidationError.EMPTY_DATE_BIRTH -> binding.birthdayInputLayout.showError(true)
                        // The return leaves the whole method, not only this loop step. The general
                        // message is skipped, and errors that come later in the set's order are
                        // not marked. For example, if the order is EMPTY_NAME then
                        // UNCORRECT_EMAIL, both fields are marked but only the email message is
                        // shown.
                        ValidationError.UNCORRECT_EMAIL -> {
                            binding.emailInputLayout.showError(true)
                            showMessage(R.string.err_email)
                            return
                        }

                        else -> Unit
                    }
                }
                showError(getString(R.string.fill_required_fields, ""))
            }
        }
    }

    override fun applyUserRestrictions(user: User) {
        with(binding) {
            // The birthday field is locked only when canEdit is false. A null birthday or null
            // canEdit leaves it enabled.
            birthdayInputLayout.isEnabled = user.birthday?.canEdit ?: true
            // Gender is locked once it holds a value other than 0. For example, sex 2 disables the
            // field, while null or 0 keeps it open.
            genderInputLayout.isEnabled = !(user.sex != null && user.sex != 0)
            // The required marker is shown only for a name that is not blank. Email below follows
            // the same rule.
            user.name?.takeIf { !it.isBlank() }?.run {
                nameInputLayout.setNeedShowRequiredSymbol(true)
            }
            user.email?.takeIf { !it.isBlank() }?.run {
                emailInputLayout.setNeedShowRequiredSymbol(true)
            }
        }
    }
}

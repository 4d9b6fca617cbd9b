/*
 * Runs the screen where the user types a one-time code into four single-character fields after
 * choosing a delivery channel. Moxy's SmsCodePresenter drives the screen through SmsView:
 * showAuthType picks the layout and wording for the channel, showTimer switches between the
 * countdown and the resend link, setErrorState marks a rejected code, and sendResult publishes a
 * fragment result under REQUEST_KEY. Each text change in a field moves focus forward and calls
 * submitCodeIfFilled, which sends the joined code to presenter.verifyCode once all four fields are
 * non-blank. The arguments written by create are read back both by providePresenter and by the
 * lazy authType.
 */
package ru.obterel.android.feature.login.sms

import analytics.AnalyticsEvent
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePaddingRelative
import androidx.core.widget.addTextChangedListener
import androidx.fragment.app.setFragmentResult
import auth.AuthType
import databinding.FragmentSmsCodeBinding
import base.viewBinding
import di.LoginComponent
import extensions.dp
import extensions.hide
import extensions.show
import maskslots.PhoneMaskFormats
import javax.inject.Inject
import utils.KeyboardUtils
import masking.MaskDescriptor
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import com.github.terrakok.cicerone.Router
import ru.obterel.android.R
import span.CustomTypefaceSpan
import base.BaseFragment

class SmsFragment : BaseFragment(), SmsView {

    /**
     * Dagger injects this instance and Moxy also manages it; providePresenter hands Moxy the
     * injected object after initializing it.
     */
    @Inject @InjectPresenter lateinit var presenter: SmsCodePresenter

    @Inject lateinit var navigator: Router
    @Inject lateinit var router: Router

    override fun getLayoutId() = R.layout.fragment_sms_code

    private val binding by viewBinding(FragmentSmsCodeBinding::bind)

    /**
     * Reads the stored int as an index into AuthType.entries and falls back to the SMS ordinal
     * when the key is absent, so create must receive an ordinal such as AuthType.Call.ordinal.
     * requireArguments throws if the fragment has no arguments.
     */
    private val authType by lazy {
        AuthType.entries[requireArguments().getInt(ARG_TYPE, AuthType.SMS.ordinal)]
    }

    @ProvidePresenter
    fun providePresenter(): SmsCodePresenter = presenter.apply {
        // When arguments is null, initialize is skipped and the presenter gets no phone or type. A
        // missing phone key yields null.
        arguments?.let { args ->
            initialize(
                args.getString(ARG_PHONE, null),
                args.getBoolean(ARG_SHOW_NAV_BAR, false),
                authType
            )
        }
    }

    override fun setLoading(value: Boolean) { binding.loading.root.isVisible = value }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the lateinit fields, including presenter, are
        // set before any superclass code that might call providePresenter.
        this.getComponent(LoginComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupListeners()
    }

    /**
     * Shows or clears the error state of the code inputs.
     *
     * - On error: hides the keyboard, shows the error message and applies a shake animation.
     * - Otherwise: hides the error message and removes the error styling.
     */
    override fun setErrorState(error: Boolean) {
        // One drawable serves all four fields; it gets the error stroke only when error is true.
        val background = createCodeBackground(isError = error)
        if (error) {
            with(binding) {
                // The keyboard is hidden before the shake so the error label and the fields stay
                // in view.
                KeyboardUtils.hideKeyboard(requireActivity())
                editCode1.background = background
                editCode2.background = background
                editCode3.background = background
                editCode4.background = background
                smsCodeErrorLabel.show()
                smsCodeBoldLabel.hide()
                groupTilCode.startAnimation(
                    AnimationUtils.loadAnimation(
                        context,
                        R.anim.shake
                    )
                )
            }
        } else {
            with(binding) {
                editCode1.background = background
                editCode2.background = background
                editCode3.background = background
                editCode4.background = background
                smsCodeErrorLabel.hide()
                smsCodeBoldLabel.show()
            }
        }
    }

    override fun showAuthType(phone: String, authType: AuthType) {
        // The raw phone is formatted with the PHONE_NUMBER mask, and that formatted text is what
        // the message builders search for and highlight.
        val masked = MaskDescriptor(PhoneMaskFormats.PHONE_NUMBER, true).apply { value = phone }.toString()
        when (authType) {
            AuthType.SMS -> showSmsState(masked)
            AuthType.WhatsApp -> showWhatsAppState()
            AuthType.WhatsAppSms -> showWhatsAppSmsState(masked)
            AuthType.Telegram -> showTelegramState(masked)
            AuthType.Call -> showCallState(masked)
            else -> {}
        }
        // Each channel switch ends by calling setErrorState with the default argument that SmsView
        // declares, so error styling from before the switch is reset.
        setErrorState()
    }

    /**
     * Displays a countdown timer for code resend and handles repeat button visibility.
     *
     * @param second Remaining seconds until the next attempt
     * @param authType Type of authentication for message formatting
     */
    override fun showTimer(second: Int, authType: AuthType) {
        // Each call renders one state. A value of zero or less enables the resend link and hides
        // the countdown. Otherwise the link's listener is removed so it cannot fire while hidden.
        // For example, second = 30 with Call shows auth_repeat_call_after filled with "30". Types
        // other than SMS, WhatsAppSms and Call keep whatever text the countdown already had.
        val updateUI = { sec: Int ->
            if (sec <= 0) {
                binding.repeat.setOnClickListener { onRepeatClick() }
                binding.repeat.show()
                binding.repeatTimer.hide()
            } else {
                binding.repeat.setOnClickListener(null)
                binding.repeat.hide()
                binding.repeatTimer.show()

                when (authType) {
                    AuthType.SMS,
                    AuthType.WhatsAppSms -> {
                        binding.repeatTimer.text = getString(R.string.auth_repeat_sms_after, sec.toString())
                    }

                    AuthType.Call -> {
                        binding.repeatTimer.text = getString(R.string.auth_repeat_call_after, sec.toString())
                    }

                    else -> {}
                }
            }
        }

        updateUI(second)
    }

    override fun openUrl(app: String?, web: String?) {
        // The app URI is tried first. Any exception from starting it, such as no activity able to
        // handle it, falls back to the web URI. An empty or null app URI goes straight to the web
        // URI.
        if (!app.isNullOrEmpty()) {
            try {
                val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse(app))
                startActivity(appIntent)
            } catch (e: Exception) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(web))
                startActivity(intent)
            }
        } else {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(web))
            startActivity(intent)
        }
    }

    override fun sendResult(isSkipped: Boolean, loginType: AuthType) {
        // The capacity of 2 matches the two entries. The AuthType goes in as Serializable, so the
        // listener registered for REQUEST_KEY must read it back the same way.
        val bundle = Bundle(2).apply {
            putBoolean(RESULT_IS_SKIPPED, isSkipped)
            putSerializable(RESULT_LOGIN_TYPE, loginType)
        }
        setFragmentResult(REQUEST_KEY, bundle)
    }

    override fun focusFirstEmptyCode() {
        // Fields are checked in order 1 to 4. When all are filled, view is null, nothing is
        // focused and the keyboard stays as it is.
        val view =
            if (binding.editCode1.text.toString().isBlank()) binding.editCode1
            else if (binding.editCode2.text.toString().isBlank()) binding.editCode2
            else if (binding.editCode3.text.toString().isBlank()) binding.editCode3
            else if (binding.editCode4.text.toString().isBlank()) binding.editCode4
            else null

        // The keyboard opens only if the focus request actually succeeded.
        if (view?.requestFocus() == true) {
            KeyboardUtils.showKeyboard(requireActivity())
        }
    }

    /**
     * Called after every text change in any field. It first clears the error look so that typing
     * after a rejection resets the screen. Clearing a field also ends up here but submits nothing.
     */
    private fun submitCodeIfFilled() = binding.apply {
        smsCodeErrorLabel.hide()
        smsCodeBoldLabel.show()
        setErrorState()
        // A code is sent only when none of the four fields is blank. For example, "1", "2", "3",
        // "4" becomes "1234". Editing a field while all four are filled sends the code again.
        val empty = editCode1.text.toString().isBlank() ||
                editCode2.text.toString().isBlank() ||
                editCode3.text.toString().isBlank() ||
                editCode4.text.toString().isBlank()
        if (!empty) {
            val value = editCode1.text.toString().trim() +
                    editCode2.text.toString().trim() +
                    editCode3.text.toString().trim() +
                    editCode4.text.toString().trim()
            presenter.verifyCode(value)
        }
    }

    private fun createCodeBackground(isError: Boolean): Drawable = GradientDrawable().apply {
        // Mutating the fresh drawable keeps its stroke and colour from being shared through a
        // common constant state.
        this.mutate()
        cornerRadius = 12.dp.toFloat()
        if (isError) setStroke(1.dp, ContextCompat.getColor(requireContext(), R.color.error))
        setColor(ContextCompat.getColor(requireContext(), R.color.input))
    }

    /**
     * The contact is appended after the first sentence and a space. It gets the bold font and a
     * grey colour, and the result is frozen into an immutable SpannedString.
     */
    private fun buildTelegramMessage(contact: String): CharSequence {
        val builder = SpannableStringBuilder()

        builder.append(getString(R.string.auth_telegram_sent_1))
        builder.append(" ")

        val typefaceSpan = CustomTypefaceSpan(ResourcesCompat.getFont(requireContext(), R.font.bold))

        val color = ContextCompat.getColor(requireContext(), R.color.material_grey)

        val colorSpan = ForegroundColorSpan(color)

        val start = builder.length

        // Spaces become non-breaking spaces so the formatted number does not wrap across lines.
        builder.append(contact.replace(' ', '\u00A0'))
        val end = builder.length

        builder.setSpan(colorSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(typefaceSpan, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

        return SpannedString(builder)
    }

    private fun buildWhatsAppSmsMessage(contact: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        val input = getString(R.string.auth_whatsapp_sent_sms, contact)

        builder.append(input)

        // The highlight starts at the first '+' in the formatted sentence and spans contact.length
        // characters. It therefore covers the phone only when the phone starts with '+' and no
        // earlier '+' exists. For example, in "Sent to +1 23" with contact "+1 23", the range is 8
        // to 13.
        val phoneStartIndex = input.indexOfFirst { it == '+' }
        val phoneEndIndex = phoneStartIndex + contact.length

        builder.setSpan(
            StyleSpan(Typeface.BOLD),
            phoneStartIndex,
            phoneEndIndex,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        val color = ContextCompat.getColor(requireContext(), R.color.text)
        builder.setSpan(
            ForegroundColorSpan(color),
            phoneStartIndex,
            phoneEndIndex,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return builder
    }

    private fun buildCodeSentMessage(authType: AuthType, contact: String): SpannableStringBuilder {
        val builder = SpannableStringBuilder()

        // Call uses the call wording and every other type uses the SMS wording. The contact is
        // located and highlighted the same way as in buildWhatsAppSmsMessage.
        val input =
            getString(if (authType == AuthType.Call) R.string.auth_call_sent else R.string.auth_sms_sent, contact)

        builder.append(input)

        val phoneStartIndex = input.indexOfFirst { it == '+' }
        val phoneEndIndex = phoneStartIndex + contact.length

        val typeFace = ResourcesCompat.getFont(requireContext(), R.font.bold)

        builder.setSpan(
            CustomTypefaceSpan(typeFace),
            phoneStartIndex,
            phoneEndIndex,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        val color = ContextCompat.getColor(requireContext(), R.color.text)
        builder.setSpan(
            ForegroundColorSpan(color),
            phoneStartIndex,
            phoneEndIndex,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        return builder
    }

    /**
     * Displays Telegram-specific UI state.
     *
     * @param contact Formatted contact information
     */
    private fun showTelegramState(contact: String) = binding.apply {
        // The code entry is replaced by an image panel. repeatBtn keeps the listener from
        // setupListeners, so tapping the "open app" button calls presenter.resendCode().
        groupTilCode.hide()
        imgHeader.hide()
        smsCodeLabel.hide()
        groupSmsCode.hide()
        repeat.hide()
        image.setImageResource(R.drawable.tg)
        imageSubtitle.text = buildTelegramMessage(contact)
        closeBtn.text = getString(R.string.close)
        repeatBtn.text = getString(R.string.auth_open_app)
        imageSubtitle.show()
        imgCallContainer.show()
        repeatBtn.show()
    }

    /**
     * Displays WhatsApp-specific UI state.
     */
    private fun showWhatsAppState() = binding.apply {
        // This state has no code entry and offers a retry that asks the presenter to send the code
        // again.
        groupTilCode.hide()
        imgHeader.hide()
        groupSmsCode.hide()
        repeat.hide()
        image.setImageResource(R.drawable.wa)
        imageSubtitle.setText(R.string.auth_whatsapp_not_sent)
        closeBtn.text = getString(R.string.close)
        repeatBtn.text = getString(R.string.auth_whatsapp_retry)
        repeatBtn.setOnClickListener { presenter.resendCode() }
        imageSubtitle.show()
        imgCallContainer.show()
        repeatBtn.show()
    }

    /**
     * Displays the WhatsApp SMS state.
     *
     * @param contact Formatted contact information
     */
    private fun showWhatsAppSmsState(contact: String) = binding.apply {
        // Only texts change here; the code fields keep their visibility. The same applies to the
        // SMS and call states below.
        smsCodeLabel.text = buildWhatsAppSmsMessage(contact)
        smsCodeErrorLabel.text = getString(R.string.auth_code_error)
        smsCodeBoldLabel.text = getString(R.string.auth_receive_code_problem)
        repeat.text = getString(R.string.auth_repeat_sms)
    }

    /**
     * Displays SMS-specific UI state.
     *
     * @param contact Formatted contact information (phone number)
     */
    private fun showSmsState(contact: String) = binding.apply {
        smsCodeLabel.text = buildCodeSentMessage(AuthType.SMS, contact)
        repeat.text = getString(R.string.auth_repeat_sms)
        smsCodeErrorLabel.text = getString(R.string.auth_code_error)
        smsCodeBoldLabel.text = getString(R.string.auth_receive_code_problem)
    }

    private fun showCallState(contact: String) = binding.apply {
        smsCodeLabel.text = buildCodeSentMessage(AuthType.Call, contact)
        repeat.text = getString(R.string.auth_repeat_call)
        smsCodeErrorLabel.text = getString(R.string.auth_code_error_call)
        smsCodeBoldLabel.text = getString(R.string.auth_code_mail)
    }

    private fun onRepeatClick() {
        // The analytics event is logged before the resend request. Only the countdown's link
        // reaches this method.
        analytics().logEvent(
            AnalyticsEvent.REPEAT_CALL_OR_SMS,
        )
        presenter.resendCode()
    }

    /**
     * Called from onViewCreated, so each new view hierarchy gets fresh listeners on its own
     * bindings.
     */
    private fun setupListeners() = with(binding) {
        closeBtn.setOnClickListener { router.exit() }
        repeatBtn.setOnClickListener { presenter.resendCode() }

        // Each code field with its neighbours for focus movement
        data class CodeInput(
            val view: EditText,
            val next: View?,
            val prev: View?
        )

        // The first field has no previous neighbour and the last field has no next one, so focus
        // stops at both ends.
        val codeInputs = listOf(
            CodeInput(editCode1, editCode2, null),
            CodeInput(editCode2, editCode3, editCode1),
            CodeInput(editCode3, editCode4, editCode2),
            CodeInput(editCode4, null, editCode3)
        )

        codeInputs.forEach { code ->
            code.view.addTextChangedListener { text ->
                with(this@SmsFragment) {
                    // Focus moves on only when the field holds exactly one character. Pasting
                    // several characters leaves focus where it is.
                    if (text?.length == 1) {
                        code.next?.requestFocus()
                    }
                    submitCodeIfFilled()
                }
            }
        }

        // Backspace in an empty field clears the previous field and moves focus to it
        editCode2.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && editCode2.text.isNullOrBlank() && event.action == KeyEvent.ACTION_DOWN) {
                // The listener acts only on ACTION_DOWN, so one key press clears the previous
                // field once rather than again on key up.
                editCode1.text?.clear()
                editCode1.requestFocus()
            }
            // Returning false leaves the key event unconsumed, so the field's default handling
            // still runs. editCode1 has no such listener because nothing precedes it.
            false
        }

        editCode3.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && editCode3.text.isNullOrBlank() && event.action == KeyEvent.ACTION_DOWN) {
                editCode2.text?.clear()
                editCode2.requestFocus()
            }
            false
        }

        editCode4.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_DEL && editCode4.text.isNullOrBlank() && event.action == KeyEvent.ACTION_DOWN) {
                editCode3.text?.clear()
                editCode3.requestFocus()
            }
            false
        }

    }

    override fun applyInsets() {
        super.applyInsets()
        // After the base handling, the scroll view gets its own insets listener that reacts to the
        // keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollView) { view, insets ->
            applyInsets(view, insets)
        }
    }

    /**
     * Top padding follows the system bars. Bottom padding takes the larger of the keyboard and
     * system-bar heights: a 800px keyboard over a 48px bar gives 800, and with the keyboard hidden
     * it gives 48. Start and end padding are kept.
     */
    private fun applyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat = with(binding) {
        val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())

        scrollView.updatePaddingRelative(
            start = scrollView.paddingStart,
            top = statusBarInsets.top,
            end = scrollView.paddingEnd,
            bottom = maxOf(imeInsets.bottom, navBarInsets.bottom)
        )

        // Scrolls so the code fields sit at the top of the visible area after every insets change.
        scrollView.scrollTo(0, groupTilCode.top)

        // The insets are returned unchanged, so they are not consumed here.
        insets
    }

    /**
     * The argument keys are private to this fragment, while the result key and its two entry keys
     * are public for the listener that receives sendResult.
     */
    companion object {

        private const val ARG_PHONE = "ru.goulash.losossir.PHONE"
        private const val ARG_SHOW_NAV_BAR = "ru.goulash.losossir.SMS"
        private const val ARG_TYPE = "ru.goulash.losossir.TYPE"
        const val REQUEST_KEY = "ru.goulash.losossir.SmsFragment.REQUEST_KEY"
        const val RESULT_IS_SKIPPED = "ru.goulash.losossir.SmsFragment.RESULT_IS_SKIPPED"
        const val RESULT_LOGIN_TYPE = "ru.goulash.losossir.SmsFragment.RESULT_LOGIN_TYPE"

        /**
         * type is stored as an int and later read by authType as an index into AuthType.entries. A
         * null phone is stored as null.
         */
        fun create(phone: String?, showNavBar: Boolean, type: Int) = SmsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PHONE, phone)
                putBoolean(ARG_SHOW_NAV_BAR, showNavBar)
                putInt(ARG_TYPE, type)
            }
        }
    }

}

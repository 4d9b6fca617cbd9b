/*
 * A Moxy view for entering a phone number to log in. The typed number is masked, reduced to digits
 * and passed to LoginFromCartPresenter, which updates the screen through the LoginView callbacks:
 * the login types list, shimmer, progress, errors and opening the SMS screen. Each window insets
 * pass pads the scroll view, decides whether the confirmation text fits, and on the first keyboard
 * opening may run the logo animation. The flags wasKeyboardShown and wasAnimationShown are shared
 * by the insets handler, showTypes and view setup, and they survive recreation through the saved
 * state bundle.
 */
package ru.obterel.android.feature.login

import databinding.FragmentAuthCartBinding
import utils.KeyboardUtils
import maskslots.PhoneMaskFormats
import analytics.AnalyticsEvent as EventName
import extensions.gone
import extensions.invisible
import extensions.show
import di.LoginComponent
import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.GridLayoutManager
import base.viewBinding
import login.LoginAdapter
import login.LoginType
import login.LoginView
import base.BaseFragment
import javax.inject.Inject
import kotlin.math.max
import ru.obterel.android.R
import ru.obterel.android.AppRouter as Screens
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.feature.login.sms.SmsFragment
import masking.MaskDescriptor
import com.github.terrakok.cicerone.Router
import watchers.MaskedInputSource
import watchers.MaskedTextWatcher
import auth.AuthType as PhoneVerificationType
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

class LoginFromCartFragment : BaseFragment(), LoginView {

    @Inject
    @InjectPresenter
    lateinit var presenter: LoginFromCartPresenter

    @Inject
    lateinit var appCache: AppCache

    @Inject
    lateinit var secondaryRouter: Router

    @Inject
    lateinit var router: Router

    /**
     * Set in setupPhoneInput, which onViewCreated calls before any text listener can fire, so the
     * later non-null reads in that method see the watcher.
     */
    private var phoneFormatter: MaskedInputSource? = null

    /**
     * Set once the keyboard has opened at least once; showTypes then stops hiding the keyboard, so
     * a list refresh does not close a keyboard the user already opened.
     */
    private var wasKeyboardShown = false
    /**
     * Keeps the logo animation to a single run per screen, including after recreation, because
     * onCreate restores it from the saved state.
     */
    private var wasAnimationShown = false

    private val binding by viewBinding(FragmentAuthCartBinding::bind)

    /**
     * requireArguments throws if the fragment was built without arguments, so instances are
     * expected to come from newInstance.
     */
    private val isWithAnimation: Boolean by lazy {
        requireArguments().getBoolean(EXTRA_WITH_ANIMATION)
    }

    private val adapter: LoginAdapter by lazy {
        LoginAdapter(AdapterListener(this))
    }

    override fun getLayoutId() = R.layout.fragment_auth_cart

    override fun applyInsets() {
        super.applyInsets()

        // The listener returns the insets unchanged, so other views still receive them after the
        // scroll view adjusts its padding.
        ViewCompat.setOnApplyWindowInsetsListener(binding.scroll) { v, insets ->
            onApplyInsets(v, insets)
        }
    }

    private fun onApplyInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
        val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The keyboard covers the navigation bar, so the larger of the two bottom insets is used
        // rather than their sum; with a 900px keyboard and a 48px bar the bottom padding is 900.
        val maxPadding = max(keyboardInsets.bottom, systemBarInsets.bottom)
        val isKeyboardOpened = keyboardInsets.bottom > 0

        binding.scroll.run {
            setPaddingRelative(
                paddingStart,
                systemBarInsets.top,
                paddingEnd,
                maxPadding,
            )
        }

        // While the keyboard is open, the text is shown only if there is room left for it
        binding.sendConfirmationTextView.isVisible = !isKeyboardOpened ||
            binding.scroll.height - systemBarInsets.top - keyboardInsets.bottom - systemBarInsets.bottom -
            binding.phoneInput.height - binding.bottomBar.height > 0

        // Every insets pass scrolls back to the phone input, so it stays in view when the keyboard
        // opens or closes.
        binding.scroll.scrollTo(0, binding.phoneInput.top)

        if (isKeyboardOpened) {
            // Runs the animation on the first insets pass with the keyboard open, not in
            // onViewCreated, so it starts only after the keyboard has appeared.
            if (isWithAnimation && !wasAnimationShown) {
                runLogoAnimation()
                wasAnimationShown = true
            }

            wasKeyboardShown = true
        }

        return insets
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flags are restored before injection and before super.onCreate, so they are ready
        // before any view or insets callback reads them.
        wasKeyboardShown = savedInstanceState?.getBoolean(BUNDLE_WAS_SHOWED_KEYBOARD) ?: false
        wasAnimationShown = savedInstanceState?.getBoolean(BUNDLE_WAS_SHOWED_ANIMATION) ?: false

        // providePresenter hands back this injected field, so injection has to come before
        // super.onCreate and the base setup.
        getComponent(LoginComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(BUNDLE_WAS_SHOWED_KEYBOARD, wasKeyboardShown)
        outState.putBoolean(BUNDLE_WAS_SHOWED_ANIMATION, wasAnimationShown)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setAnimationVisibility(!wasAnimationShown && isWithAnimation)
        setupGrid()
        setupNavigation()
        setupPhoneInput()
        setupAgreementText()

        binding.submitLayout.submitButton.setOnClickListener {
            submitPhone()
        }
    }

    override fun showLoadError() {
        showError(R.string.error_app)
    }

    /**
     * A loading shimmer is not shown while the animation shimmer is still on screen. Hiding the
     * loading shimmer always works.
     */
    override fun setShimmerVisible(value: Boolean) {
        if (value) {
            if (binding.animationShimmer.isVisible) {
                return
            }

            binding.shimmerLayout.root.show()
        } else {
            binding.shimmerLayout.root.gone()
        }
    }

    override fun setProgressVisible(value: Boolean) {
        // Progress is shown by toggling the whole submit layout, and the submit button inside it
        // is shown or hidden along with it.
        binding.submitLayout.root.isVisible = value
    }

    override fun showTypes(types: List<LoginType>) {
        adapter.submitList(types)

        if (!wasKeyboardShown) {
            hideKeyboard()
        }
    }

    /**
     * The verification type is passed on as its ordinal, so the receiving screen depends on the
     * order of PhoneVerificationType constants.
     */
    override fun openSmsScreen(phone: String, type: PhoneVerificationType) {
        router.navigateTo(
            Screens.sms(
                phone,
                requireArguments().getBoolean(EXTRA_FROM_SHOW_NAV_BAR),
                type.ordinal,
            ),
        )
    }

    private fun hideKeyboard() {
        binding.phoneInput.clearInputFocus()
        KeyboardUtils.hideKeyboard(requireActivity())
    }

    private fun setupNavigation() {
        // Uses safe-call arguments, so a missing bundle simply hides the back and skip buttons
        // instead of throwing.
        if (arguments?.getBoolean(EXTRA_FROM_SHOW_NAV_BAR) == true) {
            binding.ivBack.show()
            binding.ivBack.setOnClickListener {
                router.exit()
            }
        } else {
            binding.ivBack.gone()
        }

        if (arguments?.getBoolean(EXTRA_FROM_CAN_SKIP) == true) {
            binding.skipButton.show()
            binding.skipButton.setOnClickListener {
                analytics().logEvent(EventName.SKIP_LOGIN)

                // Skipping does not navigate here. It only posts a result under the SMS screen's
                // request key, and whoever listens for that key acts on it.
                setFragmentResult(
                    SmsFragment.REQUEST_KEY,
                    bundleOf(
                        SmsFragment.RESULT_IS_SKIPPED to true,
                    ),
                )
            }
        } else {
            binding.skipButton.gone()
        }
    }

    private fun setupPhoneInput() {
        phoneFormatter = MaskedTextWatcher(
            MaskDescriptor.create(PhoneMaskFormats.PHONE_NUMBER).apply {
                // Strict input makes the mask reject characters that do not fit the phone format.
                setStrictInput(true)
            },
        )

        binding.phoneInput.setFormatWatcher(phoneFormatter!!)
        binding.phoneInput.addAfterTextChangedListener {
            presenter.onPhoneChanged(
                Regex("[^0-9]").replace(phoneFormatter!!.getMask().toUnformattedString(), "").drop(1),
            )
        }
    }

    private fun setupGrid() {
        val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With an odd item count the last item takes two spans; for 5 items position 4
                // gets 2 and positions 0 to 3 get 1, while an even count gives 1 everywhere.
                return if (adapter.itemCount % 2 > 0 && position == adapter.itemCount - 1) {
                    2
                } else {
                    1
                }
            }
        }

        (binding.typesRecycler.layoutManager as GridLayoutManager).apply {
            this.spanSizeLookup = spanSizeLookup
        }
        binding.typesRecycler.adapter = adapter
    }

    private fun setupAgreementText() {
        binding.agreementTextView.apply {
            val string = SpannableStringBuilder().apply {
                append(requireContext().getString(R.string.login_substring_1))
                append(" ")

                // The span starts after the first substring and its space, so only the second
                // substring turns grey.
                val start = length
                append(requireContext().getString(R.string.login_substring_2))

                setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(requireContext(), R.color.grey),
                    ),
                    start,
                    length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                )
            }

            setText(SpannedString(string), TextView.BufferType.SPANNABLE)
            // The whole agreement text is one click target that opens the terms screen, not just
            // the grey part.
            setOnClickListener {
                router.navigateTo(Screens.termsOfService())
            }
        }
    }

    fun submitPhone() {
        presenter.onSubmitClick()
    }

    private fun setupHint() {
        val hint = requireContext().getString(R.string.login_hint)
        val text = SpannableStringBuilder().apply {
            // The first two characters of the hint are drawn dark and the rest keeps the input's
            // default hint colour.
            val start = length
            append(hint.take(2))

            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(requireContext(), R.color.dark),
                ),
                start,
                length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
            )

            append(hint.drop(2))
        }

        binding.phoneInput.setHint(SpannedString(text))
    }

    private fun setAnimationVisibility(isPrepareForAnimation: Boolean) {
        // The hint is rebuilt on every call, both from onViewCreated and when the animation ends.
        setupHint()

        if (isPrepareForAnimation) {
            // Invisible rather than gone keeps the header's space in the layout while the animated
            // logo stands in for it.
            binding.headerObterel.invisible()
            binding.animationLogo.show()
            binding.animationShimmer.show()
        } else {
            binding.headerObterel.show()
            binding.animationLogo.gone()
            binding.animationShimmer.gone()
        }
    }

    @ProvidePresenter
    fun providePresenter(): LoginFromCartPresenter = presenter

    private fun runLogoAnimation() {
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 500L
        }

        // The logo rises by half the screen height minus a quarter of its own height minus the
        // anchor's y; the scaling below halves its size at the end.
        val offset = (resources.displayMetrics.heightPixels / 2) -
            (binding.animationLogo.height / 4) - binding.centerAnchor.y.toFloat()

        animator.addUpdateListener { a ->
            val value = a.animatedValue as Float

            // At value 0.5 the logo is half way up at scale 0.75, the bottom bar is half its
            // height below its final place, and the shimmer is at alpha 0.5.
            binding.animationLogo.translationY = -value * offset
            binding.animationLogo.scaleX = 1 - (value / 2)
            binding.animationLogo.scaleY = 1 - (value / 2)
            binding.bottomBar.translationY = (1 - value) * binding.bottomBar.height
            binding.animationShimmer.alpha = 1 - value
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator) {
            }

            override fun onAnimationEnd(p0: Animator) {
                // Only a normal end swaps the animated logo and shimmer for the static header; a
                // cancel leaves the animation views as they are.
                setAnimationVisibility(false)
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }
        })

        animator.start()
    }

    companion object {
        const val EXTRA_FROM_SHOW_NAV_BAR = "ru.goulash.losossir.extra.EXTRA_FROM_SHOW_NAV_BAR"
        const val EXTRA_FROM_CAN_SKIP = "ru.goulash.losossir.extra.EXTRA_FROM_CAN_SKIP"
        private const val EXTRA_WITH_ANIMATION = "ru.goulash.losossirextra.WITH_ANIMATION"

        private const val BUNDLE_WAS_SHOWED_KEYBOARD = "saveArgs.WAS_SHOWED_KEYBOARD"
        private const val BUNDLE_WAS_SHOWED_ANIMATION = "saveArgs.BUNDLE_WAS_SHOWED_ANIMATION"

        fun newInstance(
            canShowNavBar: Boolean,
            canSkip: Boolean,
            needAnimation: Boolean,
        ): LoginFromCartFragment {
            return LoginFromCartFragment().apply {
                // All three flags are always written, so the lazy requireArguments read of
                // EXTRA_WITH_ANIMATION finds a bundle.
                arguments = bundleOf(
                    EXTRA_FROM_SHOW_NAV_BAR to canShowNavBar,
                    EXTRA_FROM_CAN_SKIP to canSkip,
                    EXTRA_WITH_ANIMATION to needAnimation,
                )
            }
        }
    }
}

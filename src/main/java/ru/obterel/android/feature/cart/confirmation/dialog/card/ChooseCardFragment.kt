/*
 * Shows a bottom sheet that collects card details and hands the chosen card back to its caller.
 * Each input field forwards its text to the injected presenter on every change. The presenter
 * answers through showTotal, showState and returnSelectedCard. Injection runs in onCreate, before
 * super.onCreate, because providePresenter returns that same injected instance and reads the
 * public key that newInstance stores in the arguments. A selected card is published under
 * CHOOSE_CARD_DIALOG with the key CHOOSE_CARD, and then the sheet dismisses itself.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.card

import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import databinding.FragmentChooseCardBinding
import di.AppComponent
import di.CheckoutComponent
import input.InputLengthFilter
import java.util.Locale
import javax.inject.Inject
import masking.MaskDescriptor
import watchers.MaskedInputSource
import watchers.MaskedTextWatcher
import models.PaymentCard
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import utils.ArrayUtils
import utils.DeclensionUtils
import views.ChooseCardView

class ChooseCardFragment : BaseBottomSheet(), ChooseCardView {


    @Inject
    @InjectPresenter
    lateinit var presenter: ChooseCardPresenter

    private val binding:FragmentChooseCardBinding by viewBinding(FragmentChooseCardBinding::bind)
    /**
     * setupViews assigns this once, so the later non-null reads inside the cardET listener hold
     * only after setup has run.
     */
    private var cardWatcher:MaskedInputSource?=null
    private fun setupViews() {
        binding.changeET.apply {
            addFilter(InputLengthFilter(10))
            // A null Editable is sent to the presenter as an empty string, so the presenter always
            // receives text.
            addTextChangedListener { editable ->
                presenter.onChangeInput(editable?.toString() ?: "")
            }
        }
        // setImeHintLocales exists only from API 24, so older devices skip the English keyboard
        // hint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            binding.phoneET.setImeHintLocales(LocaleList(Locale.ENGLISH))
        }

        binding.phoneET.addTextChangedListener { editable ->
            presenter.onCardNumberInput(editable?.toString() ?: "")
        }

        val mask =
            MaskDescriptor.create(ArrayUtils.maskSlots())
                .apply { setStrictInput(true) }

        cardWatcher = MaskedTextWatcher(mask)
        // The watcher is attached to cardET as a filter, so it sees every edit before the text
        // listener below runs.
        cardWatcher?.let { binding.cardET.addFilter(it) }

        binding.cardET.addTextChangedListener {
            // The presenter gets the watcher's formatted mask string, not the raw Editable.
            presenter.onExpiryInput(cardWatcher!!.getMask().toString())
            // Move focus on as soon as the masked value is complete
            if (cardWatcher!!.getMask().toString().length==5){
                binding.cvvET.requestInputFocus()
            }
        }

        binding.cvvET.addTextChangedListener { editable ->
            presenter.onCvvInput(editable?.toString() ?: "")

        }

        binding.checkbox.setOnCheckedChangeListener{ _, isChecked ->
            presenter.onCheckedChange(isChecked)
        }
        binding.submitCardBtn.setOnClickListener {
            presenter.onSubmitClick()
        }
    }



    @ProvidePresenter
    fun providePresenter() : ChooseCardPresenter {
        return presenter.apply {
            // The non-null assertion throws if the fragment was built without newInstance, because
            // EXTRA_PUBLIC_KEY would then be missing.
            setPublicKey(requireArguments().getString(EXTRA_PUBLIC_KEY)!!)
        }
    }

    override fun showTotal(totalAmountClean: Float) {
        binding.submitCardBtn.text = getString(R.string.submit_card,DeclensionUtils.formatPrice(totalAmountClean))
    }

    override fun returnSelectedCard(paymentCard: PaymentCard) {
        // Any listener registered for CHOOSE_CARD_DIALOG on the same FragmentManager receives the
        // card. bundleOf accepts it only if PaymentCard is Parcelable or Serializable.
        setFragmentResult(
            CHOOSE_CARD_DIALOG, bundleOf(
                CHOOSE_CARD to paymentCard
            )
        )
        dismiss()
    }

    override fun showState(state: ChooseCardState) {
        // Each state type targets one field: MessageState sets cvvET, ToggleErrorState sets
        // cardET, ErrorState sets phoneET and BooleanErrorState sets changeET. Any other state
        // changes nothing. Errors are only switched on here and never cleared.
        if (state is ChooseCardState.MessageState) {
            binding.cvvET.textError = getString(state.messageRes)
            binding.cvvET.isErrorEnabled = true
        } else if (state is ChooseCardState.ToggleErrorState) {
            with(binding.cardET) {
                textError = getString(
                    if (state.isFilled) {
                        state.messageRes
                    } else {
                        state.emptyMessageRes
                    }
                )
                isErrorEnabled = true
            }
        }else if (state is ChooseCardState.ErrorState) {
            with(binding.phoneET) {
                textError = getString(state.messageRes)
                isErrorEnabled = true
            }
        }else if (state is ChooseCardState.BooleanErrorState) {
            with(binding.changeET) {
                isErrorEnabled = true
                textError = getString(
                    if (state.isFilled) {
                        state.messageRes
                    } else {
                        state.emptyMessageRes
                    }
                )
            }
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_choose_card


    override fun onCreate(savedInstanceState: Bundle?) {
        // CheckoutComponent is preferred when it is present, with AppComponent as the fallback.
        if (hasComponent(CheckoutComponent::class.java)) {
            requireComponent(CheckoutComponent::class.java).inject(this)
        } else {
            requireComponent(AppComponent::class.java).inject(this)
        }

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    companion object Factory {
        private const val EXTRA_PUBLIC_KEY = "ru.goulash.losossir.extra.PUBLIC_KEY"
        private const val EXTRA_GATEWAY = "ru.goulash.losossir.extra.GATEWAY"
        const val CHOOSE_CARD_DIALOG = "ru.goulash.losossir.CHOOSE_CARD_DIALOG"
        const val CHOOSE_CARD = "ru.goulash.losossir.CHOOSE_CARD"

        /**
         * Both strings go into the arguments bundle, which survives re-creation. providePresenter
         * later requires the public key.
         */
        fun newInstance(publicKey:String,gateway:String):ChooseCardFragment{
            return ChooseCardFragment().apply {
                arguments=Bundle().apply {
                    putString(EXTRA_PUBLIC_KEY,publicKey)
                    putString(EXTRA_GATEWAY,gateway)
                }
            }
        }
    }
}

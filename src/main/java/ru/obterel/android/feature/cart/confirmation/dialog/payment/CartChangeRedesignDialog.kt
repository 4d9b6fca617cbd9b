/*
 * A bottom sheet for choosing an amount of change for a payment. The presenter calls showChange
 * with an amount and a banknote list, and the sheet fills a tab row with the variants from
 * ArrayUtils. Tapping a tab or the "don't" button passes a string choice to the presenter and
 * animates the sheet closed. When the presenter calls onChangeConfirmed, the sheet posts a
 * fragment result and dismisses.
 */
package ru.obterel.android.feature.cart.confirmation.dialog.payment

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.base.BaseBottomSheet
import base.viewBinding
import checkout.CartChangeView
import checkout.animateClose
import databinding.DialogCartChangeRedesignBinding
import di.CheckoutComponent
import kotlin.math.roundToInt
import javax.inject.Inject
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.view.component.design_system.GoulashTab
import utils.ArrayUtils
import utils.DeclensionUtils

class CartChangeRedesignDialog : BaseBottomSheet(), CartChangeView {

    @Inject
    @InjectPresenter
    lateinit var presenter: CartChangePresenter

    private val binding: DialogCartChangeRedesignBinding by viewBinding(DialogCartChangeRedesignBinding::bind)

    private fun setupViews() {
        with(binding) {
            this.buttonDont.setOnClickListener {
                // The "don't" choice is sent as the string "0" through the same callback the tabs
                // use.
                presenter.onChangeSelected("0")
                binding.root.animateClose(false)
            }
        }

    }

    private fun createTab(title: String, onClickEvent: ((title: String) -> Unit)): GoulashTab {
        return GoulashTab(requireContext()).apply {
            text = title
            tabSize = GoulashTab.Size.S
            setOnClickListener {
                // The tab passes its own label, so the presenter receives the amount as text.
                onClickEvent.invoke(title)
                binding.root.animateClose(false)
            }
        }
    }


    override fun onChangeConfirmed() {
        // The bundle is empty, so the listener only learns that a confirmation happened.
        setFragmentResult(CartPaymentFragment.CART_CHANGE_REQUEST_KEY, bundleOf())
        dismiss()
    }

    @ProvidePresenter
    fun providePresenter() = presenter

    override fun showChange(amountClean: Float, banknotes: List<Int>) {
        binding.apply {
            this.changeTV.text = DeclensionUtils.formatPrice(amountClean)
            // The amount is rounded first, so 149.5 becomes 150. Tabs are appended, so a second
            // call adds them again.
            ArrayUtils.changeVariants(amountClean.roundToInt(), banknotes).forEach { changeAmount ->
                tabLayout.addView(
                    createTab(
                        changeAmount.toString(),
                        presenter::onChangeSelected
                    )
                )
            }
        }
    }

    override fun getLayoutRes() = R.layout.dialog_cart_change_redesign

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the presenter exists when Moxy calls
        // providePresenter.
        requireComponent(CheckoutComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    companion object Factory {
        fun create() = CartChangeRedesignDialog()
    }

}

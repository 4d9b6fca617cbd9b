/*
 * Shows a bottom sheet for one promo taken from its arguments: a title, an optional disclaimer and
 * a reward list, all redrawn from the view model's state while the sheet is started. The view
 * model is built by a nested factory that reads the promo back from the arguments and passes it to
 * the injected factory, so injection in onAttach must come before the view model is first used.
 * Both buttons call the view model, and on success publish the returned id under REQUEST_KEY and
 * close the sheet.
 */
package ru.obterel.android.feature.cart.delivery.dialog.promoevent

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.base.BaseBottomSheet
import base.viewBinding
import decoration.ItemSpacingDecoration
import di.AppComponent
import extensions.dpInt
import javax.inject.Inject
import kotlinx.coroutines.launch
import promo.Promo
import promo.RewardModel
import reward.RewardAdapter
import ru.obterel.android.R
import ru.obterel.android.databinding.DialogPromoEventBinding

class PromoEventDialog : BaseBottomSheet() {

    override fun getLayoutRes() = R.layout.dialog_promo_event

    private val binding by viewBinding(DialogPromoEventBinding::bind)

    /**
     * Lazy, so the adapter is built on first use in onViewCreated; the click lambda reads
     * viewModel when a reward is clicked, not when the adapter is built.
     */
    private val rewardAdapter by lazy {
        RewardAdapter(
            rewardClickListener = { viewModel.onRewardClick(it) }
        )
    }

    /**
     * Created on first access through PromoViewModelFactory, which needs viewModelFactory already
     * injected and the promo argument present.
     */
    private val viewModel: PromoEventViewModel by viewModels { PromoViewModelFactory(this) }

    @Inject
    lateinit var viewModelFactory: PromoEventViewModel.Factory

    override fun onAttach(context: Context) {
        // Injected before super.onAttach so viewModelFactory is set before any lifecycle code can
        // reach the view model.
        requireComponent(AppComponent::class.java).inject(this)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerView.adapter = rewardAdapter
        binding.recyclerView.addItemDecoration(ItemSpacingDecoration(12.dpInt))
        lifecycleScope.launch {
            // Render the promo state while the dialog is at least started
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each emission rebinds title, rewards and button caption together; collection is
                // cancelled below STARTED and starts again when the sheet returns.
                viewModel.state.collect { state ->
                    bindPromo(state.promo)
                    rewardAdapter.submitList(state.rewards)
                    setRewardButtonText(state.selectedReward)
                }
            }
        }
        binding.btnPrimary.setOnClickListener {
            viewModel.onReceiveAllClick(
                onSuccess = {
                    setFragmentResult(REQUEST_KEY, bundleOf(ARG_PROMO_ID to it))
                    dismiss()
                },
            )
        }
        binding.btnSecondary.setOnClickListener {
            viewModel.onReceiveClick(
                onSuccessWithRewardId = {
                    setFragmentResult(REQUEST_KEY, bundleOf(ARG_PROMO_ID to it))
                    dismiss()
                }
            )
        }
    }

    /**
     * Sets the refuse caption on the primary button unless the reward is locked or already received.
     */
    private fun setRewardButtonText(reward: RewardModel) {
        // In these two states the method returns without touching the button, so it keeps whatever
        // text it already had.
        if (reward is RewardModel.Locked || reward is RewardModel.Received) {
            return
        }
        binding.btnPrimary.text = getString(R.string.promo_event_dialog_refuse)
    }

    private fun bindPromo(promo: Promo) {
        binding.title.text = promo.title
        // A null or blank disclaimer hides the view; the text is still assigned, so a null just
        // clears it.
        binding.promoDescription.isVisible = !promo.disclamerText.isNullOrBlank()
        binding.promoDescription.text = promo.disclamerText
    }

    companion object {
        private const val EXTRA_PROMO = "ru.goulash.losossir.PromoEventDialog.EXTRA_PROMO"

        const val REQUEST_KEY = "ru.goulash.losossir.PromoEventDialog.REQUEST_KEY"
        const val ARG_PROMO_ID = "ru.goulash.losossir.PromoEventDialog.ARG_PROMO_ID"

        fun newInstance(promo: Promo) = PromoEventDialog().apply {
            arguments = Bundle(2).apply { putSerializable(EXTRA_PROMO, promo) }
        }
    }

    private class PromoViewModelFactory(
        private val dialog: PromoEventDialog
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The cast to T is unchecked, and the non-null assertion throws if the dialog was made
            // without newInstance or the argument is not a Promo.
            return dialog.viewModelFactory.create(dialog.getPromo()!!) as T
        }

        @Suppress("DEPRECATION")
        private fun PromoEventDialog.getPromo(): Promo? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getSerializable(EXTRA_PROMO, Promo::class.java)
            } else {
                requireArguments().getSerializable(EXTRA_PROMO) as? Promo
            }
    }

}

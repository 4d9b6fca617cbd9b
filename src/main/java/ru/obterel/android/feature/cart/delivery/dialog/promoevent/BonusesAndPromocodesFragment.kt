/*
 * Shows a checkout block where the user picks bonuses, promo codes and promo events, or only one
 * of the two. The layout depends on a ViewType passed in the arguments. The Moxy presenter holds
 * the logic; this fragment only renders what the presenter pushes through the
 * BonusesAndPromocodesView methods and sends user input back to it. Child dialogs return results
 * through childFragmentManager, and those results are forwarded to the presenter. Loading state
 * and button overlap go up to the parent through fragment results, which a parent subscribes to
 * with the companion listener helpers.
 */
package ru.obterel.android.feature.cart.delivery.dialog.promoevent

import adapter.PromoEventsAdapter
import analytics.AnalyticsEvent as EventType
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DimenRes
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseFragment
import base.viewBinding
import com.skydoves.balloon.Balloon
import databinding.FragmentSeparateBonusesAndPromocodesBinding
import decoration.ItemSpacingDecoration
import di.AppComponent
import di.CheckoutComponent
import extensions.OverlapListener
import extensions.dpToPx
import extensions.hide
import extensions.setOverlapListener
import extensions.show
import javax.inject.Inject
import models.BonusesModel
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import notification.Messenger
import presentation.BonusesAndPromocodesView
import promo.Promo
import ru.obterel.android.R
import ru.obterel.android.feature.cart.confirmation.dialog.partial.PartialPaymentDialog
import ru.obterel.android.feature.cart.delivery.dialog.PromoConfirmationDialog
import ru.obterel.android.presenter.cart.BonusesAndPromocodesPresenter
import ru.obterel.android.view.component.design_system.GoulashPartialBonusesView
import ru.obterel.android.view.component.design_system.GoulashPromocodesView
import tooltip.BalloonFactory

class BonusesAndPromocodesFragment : BaseFragment(), BonusesAndPromocodesView {

    /**
     * Filled by Dagger in onCreate; providePresenter hands this same instance to Moxy, so
     * injection has to happen before Moxy asks for the presenter.
     */
    @Inject
    @InjectPresenter
    lateinit var presenter: BonusesAndPromocodesPresenter

    private val binding by viewBinding(FragmentSeparateBonusesAndPromocodesBinding::bind)
    /**
     * Read once from the arguments; a missing key gives 0 from getInt, which the converter below
     * turns into no extra margin.
     */
    private val horizontalMargin by lazy { requireArguments().getInt(ARG_MARGIN_HORIZONTAL).readMarginHorizontal }
    private val viewType by lazy { readViewType() }
    /**
     * One adapter instance serves both showPromoevents and showEvents; clicks and removals go
     * straight to the presenter.
     */
    private val promoeventsAdapter by lazy {
        PromoEventsAdapter(
            clickListener = { promoevent -> presenter.onPromoEventClicked(promoevent) },
            removeListener = { promoevent -> presenter.onPromoEventRemoved(promoevent) }
        )
    }
    /**
     * Non-null only for XOR_BONUSES_AND_PROMOEVENTS; the info icon is wired to it only in that
     * mode.
     */
    private val balloon by lazy { viewType.createBalloon() }

    private inline val ViewType.createBalloon: () -> Balloon?
        get() = {
            when (this@createBalloon) {
                ViewType.XOR_BONUSES_AND_PROMOEVENTS -> BalloonFactory.create(this@BonusesAndPromocodesFragment, R.string.partial_bonuses_info_message)
                else -> null
            }
        }

    @ProvidePresenter
    fun providePresenter() = presenter.apply {
        setViewType(this@BonusesAndPromocodesFragment.viewType)
    }

    override fun getLayoutId() = R.layout.fragment_separate_bonuses_and_promocodes

    /**
     * Forwarded to the parent under REQUEST_KEY; parents receive it via setLoadingListener.
     */
    override fun notifyLoading(value: Boolean) {
        parentFragmentManager.setFragmentResult(
            REQUEST_KEY,
            bundleOf(KEY_IS_LOADING to value)
        )
    }

    override fun showBonuses(model: BonusesModel) = with(binding) {
        bonusesView.setModel(model)
    }

    override fun showPartialPaymentDialog(model: PartialPaymentDialog.Model) {
        PartialPaymentDialog.newInstance(model).show(childFragmentManager, "PartialPaymentDialog")
    }

    /**
     * Clears the promo code input, replaces the list and hides the list area when the list is
     * empty.
     */
    override fun showPromoevents(promoevents: List<Promo>) = with(binding) {
        promocodesView.clear()
        promoeventsAdapter.submitList(promoevents)
        promocodesView.setListVisible(promoevents.isNotEmpty())
    }

    override fun setApplyButtonLoading(isLoading: Boolean) {
        binding.promocodesView.setApplyButtonLoading(isLoading)
    }

    override fun showPromoEventDialog(promoevent: Promo, isNewPromo: Boolean) {
        PromoEventDialog.newInstance(promoevent).show(childFragmentManager, "PromoEventDialog")
    }

    override fun setupOverlapListener() {
        // If the layout has no applyPromo button, no overlap reports are ever sent.
        val button = binding.promocodesView.findViewById<View>(R.id.applyPromo) ?: return
        button.setOverlapListener(object : OverlapListener {
            override fun onOverlap(overlap: Int) {
                // Sends the overlap amount unchanged to the parent, which listens via
                // setOverlappingListener.
                parentFragmentManager.setFragmentResult(
                    REQUEST_KEY_OVERLAPPING,
                    bundleOf(KEY_OVERLAPPING to overlap)
                )
            }
        })
    }

    /**
     * Unlike showPromoevents, only replaces the list, without clearing the input or changing list
     * visibility.
     */
    override fun showEvents(events: List<Promo>) {
        promoeventsAdapter.submitList(events)
    }

    override fun setPromocodeApplied(isSuccess: Boolean) {
        binding.promocodesView.setPromoApplied(isSelected = isSuccess)
    }

    /**
     * Bonuses and promo codes exclude each other. Checking one unchecks the other, and the false
     * branch does not call back, so the chain stops after one hop. For example,
     * setBonusesChecked(true) calls setPromocodesChecked(false), then checks bonuses.
     */
    override fun setBonusesChecked(isChecked: Boolean) {
        if (isChecked)
            setPromocodesChecked(false)

        binding.bonusesView.setChecked(isChecked)
    }

    override fun setPromocodesChecked(isChecked: Boolean) {
        if (isChecked)
            setBonusesChecked(false)

        binding.promocodesView.setChecked(isChecked)
    }


    /**
     * The message is attached to the parent fragment rather than this one.
     */
    override fun showBonusesError() {
        Messenger.showMessage(
            fragment = requireParentFragment(),
            message = getString(R.string.partial_bonuses_load_error),
            -1
        )
    }

    override fun showPromoConfirmation(newPromoId: Int, previousPromoId: Int) {
        PromoConfirmationDialog
            .newInstance(newPromoId, previousPromoId)
            .show(childFragmentManager, "promo_confirmation_dialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        when {
            // Uses the first component that is available, AppComponent before CheckoutComponent;
            // if neither exists, presenter stays uninitialized.
            hasComponent(AppComponent::class.java) -> getComponent(AppComponent::class.java).inject(this)
            hasComponent(CheckoutComponent::class.java) -> getComponent(CheckoutComponent::class.java).inject(this)

        }
        // Called after injection so the presenter field is already set when the base class creates
        // presenters.
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each setup step switches on the same view type. Result listeners come last, after the
        // widgets and the presenter callbacks are in place.
        binding.applyMargins(horizontalMargin)
        viewType.setupViewTypes()
        viewType.setupTitle()
        viewType.setupInfoIcon()
        viewType.setupListeners()
        viewType.setupPromoEventsRecycler()
        viewType.registerResultListeners()
    }

    private fun FragmentSeparateBonusesAndPromocodesBinding.applyMargins(margin: Int) {
        tvTitle.applyHorizontalMargin(margin)
        bonusesView.applyHorizontalMargin(margin)
        promocodesView.setMarginHorizontal(margin)
    }

    private fun View.applyHorizontalMargin(margin: Int) {
        // The cast throws if the parent layout does not use margin params. The margin is added to
        // the layout's own margins rather than replacing them.
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart += margin
        params.marginEnd += margin
        // Reassigning layoutParams is what makes the view pick up the changed margins.
        layoutParams = params
    }

    // The argument is a dimension resource id; -1 or 0 means no extra margin
    private inline val Int.readMarginHorizontal: Int
        get() = if (this == View.NO_ID || this == 0) 0 else resources.getDimensionPixelOffset(this)

    /**
     * The argument is an enum ordinal, so the enum order must match what newInstance wrote. A
     * missing key gives 0, which is XOR_BONUSES_AND_PROMOEVENTS. An out-of-range value throws.
     */
    private inline val readViewType: () -> ViewType
        get() = { ViewType.entries[requireArguments().getInt(ARG_VIEW_TYPE)] }

    private inline val ViewType.setupTitle: () -> Unit
        get() = {
            with(binding) {
                when (this@setupTitle) {
                    ViewType.XOR_BONUSES_AND_PROMOEVENTS -> {
                        tvTitle.text = getString(R.string.partial_title_bonuses_and_promoevents)
                        tvTitle.show()
                    }

                    else -> tvTitle.hide()
                }
            }
        }

    /**
     * Sets visibility and switch style per mode. XOR shows both sections with switches, and each
     * ONLY mode hides the other section.
     */
    private inline val ViewType.setupViewTypes: () -> Unit
        get() = {
            with(binding) {
                when (this@setupViewTypes) {
                    ViewType.XOR_BONUSES_AND_PROMOEVENTS -> {
                        bonusesView.setType(GoulashPartialBonusesView.Type.SWITCH_LEFT)
                        bonusesView.setChangeEnabledOnChecked(false)
                        bonusesView.show()
                        promocodesView.setType(GoulashPromocodesView.Type.WITH_SWITCH)
                        promocodesView.setChangeEnabledOnChecked(true)
                        promocodesView.show()
                    }

                    ViewType.ONLY_BONUSES -> {
                        promocodesView.hide()
                        bonusesView.setType(GoulashPartialBonusesView.Type.SWITCH_RIGHT)
                        bonusesView.setChangeEnabledOnChecked(false)
                        bonusesView.show()
                    }

                    ViewType.ONLY_PROMOEVENTS -> {
                        bonusesView.hide()
                        promocodesView.setType(GoulashPromocodesView.Type.WITHOUT_SWITCH)
                        promocodesView.setChangeEnabledOnChecked(false)
                        promocodesView.show()
                    }
                }
            }
        }

    private inline val ViewType.setupInfoIcon: () -> Unit
        get() = {
            with(binding.infoIcon) {
                when (this@setupInfoIcon) {
                    ViewType.XOR_BONUSES_AND_PROMOEVENTS -> show()
                    else -> hide()
                }
            }
        }

    /**
     * Only the sections that are visible get listeners. The info tooltip is attached only in XOR
     * mode.
     */
    private inline val ViewType.setupListeners: () -> Unit
        get() = {
            when (this@setupListeners) {
                ViewType.XOR_BONUSES_AND_PROMOEVENTS -> {
                    setupBonusesListeners()
                    setupPromocodesListeners()
                    binding.infoIcon.setOnClickListener { v -> balloon?.showAlignBottom(v) }
                }

                ViewType.ONLY_BONUSES -> setupBonusesListeners()
                ViewType.ONLY_PROMOEVENTS -> setupPromocodesListeners()
            }
        }

    /**
     * Bonuses-only mode never attaches the promo events adapter or layout manager to the list.
     */
    private inline val ViewType.setupPromoEventsRecycler: () -> Unit
        get() = {
            if (this == ViewType.XOR_BONUSES_AND_PROMOEVENTS ||
                this == ViewType.ONLY_PROMOEVENTS
            ) {
                with(binding.promocodesView) {
                    setLayoutManagerToRecycler(LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false))
                    setAdapter(promoeventsAdapter)
                    // Adds 10 dp, converted to pixels, of spacing between promo event items.
                    addItemDecoration(ItemSpacingDecoration(10.dpToPx))
                }
            }
        }

    private inline val setupBonusesListeners: () -> Unit
        get() = {
            with(binding) {
                // Switch changes go to the presenter, which drives the exclusive check state
                // through setBonusesChecked and setPromocodesChecked.
                bonusesView.setListener(presenter::onBonusesCheckedChanged)
                bonusesView.setOnInfoClickListener {
                    // The analytics event is logged before the presenter handles the info click.
                    analytics().logEvent(
                        EventType.PARTIAL_PAYMENT
                    )
                    presenter.onBonusesInfoClicked()
                }
            }
        }

    private inline val setupPromocodesListeners: () -> Unit
        get() = {
            with(binding) {
                promocodesView.setListener(presenter::onPromocodesCheckedChanged)
                // The apply button logs an analytics event and then passes the entered promo to
                // the presenter.
                promocodesView.setOnApplyPromoClickListener { promo ->
                    analytics().logEvent(EventType.INPUT_PROMOEVENT)
                    presenter.onApplyPromo(promo)
                }
            }
        }

    /**
     * The partial payment dialog exists only with bonuses, and promo dialogs only with promo
     * events, so each mode listens only for its own dialogs.
     */
    private inline val ViewType.registerResultListeners: () -> Unit
        get() = {
            when (this@registerResultListeners) {
                ViewType.XOR_BONUSES_AND_PROMOEVENTS -> {
                    registerPartialPaymentListener()
                    registerPromoDialogListeners()
                }

                ViewType.ONLY_BONUSES -> {
                    registerPartialPaymentListener()
                }

                ViewType.ONLY_PROMOEVENTS -> {
                    registerPromoDialogListeners()
                }
            }
        }

    /**
     * Tied to the view lifecycle, so results stop being delivered once the view is destroyed.
     */
    private inline val registerPartialPaymentListener: () -> Unit
        get() = {
            childFragmentManager.setFragmentResultListener(
                PartialPaymentDialog.REQUEST_KEY,
                viewLifecycleOwner
            ) { _, bundle ->
                val chosenBonuses =
                    bundle.getInt(PartialPaymentDialog.CHOSEN_BONUSES, Int.MIN_VALUE)
                // A missing value reads as Int.MIN_VALUE, and negatives are ignored, but 0 is
                // passed on as a valid choice.
                if (chosenBonuses >= 0) {
                    presenter.onPartialPaymentChosen(chosenBonuses)
                }
            }
        }

    /**
     * Both listeners are tied to the fragment's lifecycle. Setting a listener again for the same
     * key replaces the previous one, so recreating the view does not stack duplicates.
     */
    private inline val registerPromoDialogListeners: () -> Unit
        get() = {
            childFragmentManager.setFragmentResultListener(
                PromoEventDialog.REQUEST_KEY,
                this@BonusesAndPromocodesFragment
            ) { _, bundle ->
                val promoId = bundle.getInt(PromoEventDialog.ARG_PROMO_ID, Int.MIN_VALUE)
                // Int.MIN_VALUE marks a result without a promo id, and it is dropped.
                if (promoId != Int.MIN_VALUE) {
                    presenter.onPromoEventChosen(promoId)
                }
            }

            childFragmentManager.setFragmentResultListener(
                "promo_confirmation_dialog.request_key",
                this@BonusesAndPromocodesFragment
            ) { _, bundle ->
                val promoEventId = bundle.getInt("promo_confirmation_dialog.result_key_promo")
                // Missing ids read as 0 from getInt, and a missing flag reads as not confirmed.
                // All three values go to the presenter unfiltered.
                val confirmed = bundle.getBoolean("promo_confirmation_dialog.result_key", false)
                val promoIdToRemove = bundle.getInt("promo_confirmation_dialog.result_key_remove")

                presenter.onPromoConfirmed(confirmed, promoEventId, promoIdToRemove)
            }
        }

    /**
     * The keys are shared between this fragment's results and the listener helpers below, so
     * parents never build the keys themselves.
     */
    companion object {
        private const val ARG_VIEW_TYPE = "SeparateBonusesAndPromoevents.ARG.VIEW_TYPE"
        private const val ARG_MARGIN_HORIZONTAL = "SeparateBonusesAndPromoevents.ARG.MARGIN_HORIZONTAL"

        private const val REQUEST_KEY = "SeparateBonusesAndPromoevents.REQUEST_KEY"

        private const val REQUEST_KEY_OVERLAPPING = "SeparateBonusesAndPromoevents.REQUEST_KEY_OVERLAPPING"
        private const val KEY_IS_LOADING = "SeparateBonusesAndPromoevents.KEY.IS_LOADING"
        private const val KEY_OVERLAPPING = "SeparateBonusesAndPromoevents.KEY.OVERLAPPING"

        /**
         * Call this from the parent with the FragmentManager that hosts this fragment, since
         * notifyLoading posts to parentFragmentManager.
         */
        fun setLoadingListener(manager: FragmentManager, lifecycleOwner: LifecycleOwner, onLoading: (Boolean) -> Unit) {
            manager.setFragmentResultListener(
                REQUEST_KEY,
                lifecycleOwner
            ) { _, bundle ->
                onLoading(bundle.getBoolean(KEY_IS_LOADING))
            }
        }

        /**
         * Receives the overlap values posted by setupOverlapListener; like the loading helper, it
         * must use the hosting FragmentManager.
         */
        fun setOverlappingListener(manager: FragmentManager, lifecycleOwner: LifecycleOwner, onOverlapping: (Int) -> Unit) {
            manager.setFragmentResultListener(
                REQUEST_KEY_OVERLAPPING,
                lifecycleOwner
            ) { _, bundle ->
                onOverlapping(bundle.getInt(KEY_OVERLAPPING))
            }
        }

        /**
         * Stores the view type as its ordinal and the margin as a dimension resource id; the pixel
         * size is resolved later, when the margin is first read.
         */
        fun newInstance(viewType: ViewType, @DimenRes marginHorizontal: Int = R.dimen.goulash_margin_medium): BonusesAndPromocodesFragment {
            return BonusesAndPromocodesFragment().apply {
                arguments = bundleOf(
                    ARG_VIEW_TYPE to viewType.ordinal,
                    ARG_MARGIN_HORIZONTAL to marginHorizontal
                )
            }
        }
    }

    /**
     * Entries are persisted by ordinal, so reordering them changes the meaning of arguments
     * already written by newInstance.
     */
    enum class ViewType {
        XOR_BONUSES_AND_PROMOEVENTS,
        ONLY_BONUSES,
        ONLY_PROMOEVENTS
    }
}

/*
 * Displays a user's bonus card: number, holder, balance, accrual history, status level with
 * progress toward that level's sum, a scannable code image and a payment-percent rule. The
 * presenter and router are injected in onCreate, and providePresenter passes the
 * after-registration flag from the arguments to the presenter. The presenter then pushes data
 * through showBonusInfo, showCode, showPaymentPercent, showBonusProgramInfo and showMessage.
 * onViewCreated starts a shimmer and keeps the content invisible until showBonusInfo finishes
 * binding and ends the loading state.
 */
package ru.obterel.android.feature.bonus.details

import android.widget.Toast
import bonus.BonusDetailsView
import databinding.FragmentBonusDetailsBinding
import components.BonusComponent
import util.ImageLoader
import util.TextFormatter
import utils.DeclensionUtils
import notification.Messenger
import extensions.animateShow
import extensions.hide
import extensions.invisible
import extensions.show
import adapters.TextRowsAdapter
import span.CustomTypefaceSpan
import decoration.ItemSpacingDecoration
import domain.BonusProgram
import models.User
import com.github.terrakok.cicerone.Router
import insets.applyInsets
import insets.marginBottom
import settings.BonusSettings
import android.os.Bundle
import android.text.SpannedString
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseFragment2
import base.viewBinding
import javax.inject.Inject
import kotlin.math.roundToInt
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.obterel.android.R
import ru.obterel.android.feature.bonus.details.dialog.BonusProgramInfoDialog
import java.lang.ref.WeakReference

class BonusDetailsFragment : BaseFragment2(), BonusDetailsView {

    @Inject
    @InjectPresenter lateinit var presenter: BonusDetailsPresenter
    @Inject lateinit var router: Router

    private val binding by viewBinding(FragmentBonusDetailsBinding::bind)

    private val adapter by lazy {
        // Each accrual row is the formatted string built from that accrual's amount and number.
        TextRowsAdapter<User.BonusCard.Accrual>(emptyList(), { getString(R.string.bonus_accrual_format, it.amount, it.number) })
    }

    override fun getLayoutId(): Int? = R.layout.fragment_bonus_details

    private fun buildNextLevelText(nextLevelSum: Float): SpannedString {
        val prefix = getString(R.string.bonus_till_next_status_prefix)
        // The sum shown is the amount still needed for the next status, formatted as a price.
        val sum = DeclensionUtils.formatPrice(nextLevelSum)

        val rubleFont = ResourcesCompat.getFont(
            requireContext(),
            R.font.ruble
        )

        // only the sum is drawn with the ruble font
        return buildSpannedString {
            append(prefix)
            append(" ")

            inSpans(CustomTypefaceSpan(rubleFont)) {
                append(sum)
            }
        }
    }

    /**
     * NOT_SELECTED hides the image. QR codes get no padding, and bar codes get spacing_x10 padding
     * on every side. Making the image visible is left to the load callbacks in showCode.
     */
    private fun applyCodeType(typeCode : BonusSettings.CodeType) = with(binding.codeImage) {
        when(typeCode) {
            BonusSettings.CodeType.NOT_SELECTED -> hide()
            BonusSettings.CodeType.QR_CODE -> setPadding(0, 0, 0, 0)
            BonusSettings.CodeType.BAR_CODE -> {
                val paddingPx = resources.getDimensionPixelOffset(R.dimen.spacing_x10)
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            }
        }
    }

    private fun setupRecycler() = with(binding.recycler) {
        layoutManager = LinearLayoutManager(context)
        adapter = this@BonusDetailsFragment.adapter
        addItemDecoration(
            ItemSpacingDecoration(resources.getDimensionPixelOffset(R.dimen.spacing_x2))
        )
    }

    private fun bindCard(card: User.BonusCard) = with(binding) {
        // A null or non-numeric card number becomes 0 before formatting; for example, "12ab" is
        // formatted as 0.
        cardNumber.text = TextFormatter.formatCardNumber(card.number?.toLongOrNull() ?: 0)
        cardHolder.text = card.holderName
        bonusPoints.text = getString(R.string.bonus_points_format, card.balance.orEmpty())
    }

    private fun bindStatus(info: User.BonusCard, program: BonusProgram) = with(binding) {
        // The current level is the first status whose number equals the card's status. If none
        // matches, requiredSum is null and both status views are hidden.
        val currentLevel = program.statuses.firstOrNull { it.number == info.status }
        // The null check stops an unmatched status on an empty status list (null == null) from
        // counting as the last level.
        val isLastLevel = currentLevel == program.statuses.lastOrNull() &&
                currentLevel != null

        val userSpentSum = info.spentSum
        val requiredSum = currentLevel?.sum
        if (requiredSum != null) {
            // Spending above the level's sum shows only that sum. Otherwise both values are shown:
            // spent 800 against 1000 shows 800 and 1000, while spent 1500 against 1000 shows only
            // 1000.
            statusCount.text =
                if (userSpentSum > requiredSum) getString(
                    R.string.bonus_not_last_status_count_format,
                    DeclensionUtils.formatPrice(requiredSum)
                )
                else getString(
                    R.string.bonus_status_count_format,
                    DeclensionUtils.formatPrice(userSpentSum),
                    DeclensionUtils.formatPrice(requiredSum)
                )
            statusCount.show()

            // The last level is checked first, so it shows the last-status text even when spending
            // exceeds the sum. Spending equal to the sum falls to the else branch and shows the
            // next-level text.
            when {
                isLastLevel -> {
                    tillNextStatus.text =
                        getString(
                            R.string.bonus_last_status_sum
                        )
                    tillNextStatus.show()
                }

                requiredSum < userSpentSum -> tillNextStatus.hide()

                else -> {
                    tillNextStatus.text = buildNextLevelText(info.toReachNextStatus)
                    tillNextStatus.show()
                }
            }
        } else {
            statusCount.hide()
            tillNextStatus.hide()
        }
    }

    private fun bindProgress(userSpentSum: Float, requiredSum: Float?) = with(binding) {
        if (requiredSum != null) {
            // The bar's maximum is the rounded level sum, and progress is capped at it. For
            // example, a sum of 999.6 gives a maximum of 1000, and spent 1200 gives progress 1000.
            progressBar.max = requiredSum.roundToInt()
            progressBar.progress = if (!(userSpentSum > requiredSum))
                userSpentSum.roundToInt()
            else requiredSum.roundToInt()

            progressBar.show()
        } else {
            progressBar.hide()
        }
    }

    /**
     * While loading, the content is made invisible, which keeps its layout space, and the
     * shimmer's own visibility is left as it is. When loading ends, the shimmer is stopped and
     * hidden and the content is shown.
     */
    private fun setLoading(isLoading: Boolean) = with(binding) {
        when {
            isLoading -> {
                loading.layoutShimmer.startShimmer()
                parentLayout.invisible()
            }

            else -> {
                loading.layoutShimmer.stopShimmer()
                loading.layoutShimmer.hide()
                parentLayout.show()
            }
        }
    }

    override fun showMessage(message: String) {
        // Every message is wrapped in the error format string before it is shown as a short toast.
        Messenger.showToast(this, getString(R.string.error_format, message), Toast.LENGTH_SHORT)
    }

    @ProvidePresenter
    fun providePresenter(): BonusDetailsPresenter {
        // Without arguments the flag is not set; a bundle without the key reads as false.
        arguments?.let {
            presenter.setAfterRegistration(
                it.getBoolean("ru.goulash.losossir.ARG_BONUS_DETAILS")
            )
        }

        return presenter
    }

    override fun showBonusInfo(
        info: User.BonusCard,
        program: BonusProgram
    ) {
        // This is the same lookup as in bindStatus, so the progress bar and the status text use
        // the same level sum.
        val currentLevel = program.statuses.firstOrNull {
            it.number == info.status
        }

        val userSpentSum = info.spentSum

        bindCard(info)
        adapter.setItems(info.history)
        bindStatus(info = info, program = program)
        bindProgress(userSpentSum = userSpentSum, requiredSum = currentLevel?.sum)
        // Loading ends only after every part of the screen has been bound.
        setLoading(isLoading = false)
    }

    override fun showBonusProgramInfo(
        bonusProgram: BonusProgram,
        paymentPercent: Int
    ) {
        BonusProgramInfoDialog.newInstance(
            bonusProgram,
            paymentPercent
        ).show(childFragmentManager, "BonusProgramInfoDialog.TAG")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the presenter and router exist before
        // providePresenter is called.
        getComponent(BonusComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setLoading(true)

        binding.apply {
            // The content's bottom margin follows the window insets.
            parentLayout.applyInsets { marginBottom() }

            card.animateShow()

            toolbar.setOnClickListener { router.exit() }

            actionButton.setOnClickListener { presenter.onActionClick() }
        }

        setupRecycler()
    }

    override fun showCode(url: String?, typeCode: BonusSettings.CodeType) {
        applyCodeType(typeCode)
        // Both callbacks reach the view through a weak reference, so a callback that arrives after
        // the view has been collected does nothing. The first callback shows the image and the
        // second hides it.
        val ref = WeakReference(binding.codeImage)
        ImageLoader.load(
            binding.codeImage,
            url,
            { ref.get()?.show() },
            { ref.get()?.hide() }
        )
    }

    override fun showPaymentPercent(paymentPercent: Int) {
        // The percent and a currency sign are inserted into the format string, and the rule is
        // shown only after this call.
        binding.bonusSecondRule.text = getString(
            R.string.payment_percent_format,
            paymentPercent,
            "\u20bd"
        )
        binding.bonusSecondRule.show()
    }

    companion object Factory {
        fun newInstance(isAfterRegistration: Boolean) =
            BonusDetailsFragment().apply {
                // This key is the one providePresenter reads to pass the flag to the presenter.
                arguments = bundleOf("ru.goulash.losossir.ARG_BONUS_DETAILS" to isAfterRegistration)
            }
    }
}

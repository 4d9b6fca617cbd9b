package ru.obterel.android.feature.bonus.details

import bonus.BonusDetailsView
import databinding.FragmentBonusDetailsBinding
import di.AppComponent2
import util.ImageLoader
import util.TextFormatter
import ui.Messenger
import ui.fadeIn
import ui.hide
import ui.invisible
import ui.show
import bonuslist.BonusAdapter
import span.TypefaceSpan
import decoration.ItemSpacingDecoration
import domain.BonusProgram
import domain.User
import navigation.Router
import windowinsets.applyInsets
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

    @InjectPresenter lateinit var presenter: BonusDetailsPresenter
    @Inject lateinit var router: Router

    private val binding by viewBinding(FragmentBonusDetailsBinding::bind)

    private val adapter by lazy { BonusAdapter() }

    override fun getLayoutRes(): Int? = R.layout.fragment_bonus_details

    private fun buildNextLevelText(nextLevelSum: Float): SpannedString {
        val prefix = getString(R.string.bonus_till_next_status_prefix)
        val sum = TextFormatter.formatMoney(nextLevelSum)

        val rubleFont = ResourcesCompat.getFont(
            requireContext(),
            R.font.ruble
        )

        // only the sum is drawn with the ruble font
        return buildSpannedString {
            append(prefix)
            append(" ")

            inSpans(TypefaceSpan(rubleFont)) {
                append(sum)
            }
        }
    }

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
            ItemSpacingDecoration(spaceHeightPx = resources.getDimensionPixelOffset(R.dimen.spacing_x2))
        )
    }

    private fun bindCard(card: User.BonusCardInfo) = with(binding) {
        cardNumber.text = TextFormatter.formatCardNumber(card.number?.toIntOrNull() ?: 0)
        cardHolder.text = card.holderName
        bonusPoints.text = getString(R.string.bonus_points_format, card.balance.toInt().toString())
    }

    private fun bindStatus(info: User.BonusCardInfo, program: BonusProgram) = with(binding) {
        val currentLevel = program.statuses.firstOrNull { it.number == info.status }
        val isLastLevel = currentLevel == program.statuses.lastOrNull() &&
                currentLevel != null

        val userSpentSum = info.spentSum
        val requiredSum = currentLevel?.sum
        if (requiredSum != null) {
            statusCount.text =
                if (userSpentSum > requiredSum) getString(
                    R.string.bonus_not_last_status_count_format,
                    TextFormatter.formatMoney(requiredSum)
                )
                else getString(
                    R.string.bonus_status_count_format,
                    TextFormatter.formatMoney(userSpentSum),
                    TextFormatter.formatMoney(requiredSum)
                )
            statusCount.show()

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
            progressBar.max = requiredSum.roundToInt()
            progressBar.progress = if (!(userSpentSum > requiredSum))
                userSpentSum.roundToInt()
            else requiredSum.roundToInt()

            progressBar.show()
        } else {
            progressBar.hide()
        }
    }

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

    override fun showMessage(name: String) {
        Messenger.showToast(this, getString(R.string.error_format, name), 0)
    }

    @ProvidePresenter
    fun providePresenter(): BonusDetailsPresenter {
        arguments?.let {
            presenter.setAfterRegistration(
                it.getBoolean("ru.goulash.losossir.ARG_BONUS_DETAILS")
            )
        }

        return presenter
    }

    override fun showBonusInfo(
        info: User.BonusCardInfo,
        program: BonusProgram
    ) {
        val currentLevel = program.statuses.firstOrNull {
            it.number == info.status
        }

        val userSpentSum = info.spentSum

        bindCard(info)
        bindStatus(info = info, program = program)
        bindProgress(userSpentSum = userSpentSum, requiredSum = currentLevel?.sum)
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
        getComponent(AppComponent2::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setLoading(true)

        binding.apply {
            parentLayout.applyInsets { v, insets ->
                insets.blockBottom(v)
            }

            toolbar.applyInsets { v, insets ->
                insets.blockInner(v, ignoreTop = true)
            }

            card.fadeIn()

            toolbar.setOnClickListener { router.exit() }

            actionButton.setOnClickListener { presenter.onActionClick() }
        }

        setupRecycler()
    }

    override fun showCode(url: String?, typeCode: BonusSettings.CodeType) {
        applyCodeType(typeCode)
        val ref = WeakReference(binding.codeImage)
        ImageLoader.load(
            binding.codeImage,
            url,
            { ref.get()?.show() },
            { ref.get()?.hide() }
        )
    }

    override fun showPaymentPercent(paymentPercent: Int) {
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
                arguments = bundleOf("ru.goulash.losossir.ARG_BONUS_DETAILS" to isAfterRegistration)
            }
    }
}

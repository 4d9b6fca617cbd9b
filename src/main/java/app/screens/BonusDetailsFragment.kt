/*
 * Hosts the bonus-details flow. It builds its own BonusComponent from the app and activity
 * components and injects its router and navigator holder. On first creation it makes the
 * bonus-details screen the root, passing the registration flag from its arguments.
 */
package app.screens

import android.os.Bundle
import androidx.core.os.bundleOf
import app.base.FlowFragment
import components.BonusComponent
import components.DaggerBonusComponent
import di.HasComponent
import javax.inject.Inject
import modules.FragmentModule
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import ru.obterel.android.AppRouter

class BonusDetailsFragment : FlowFragment(), HasComponent<BonusComponent> {
    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder

    private var component: BonusComponent? = null

    private fun initComponent() {
        component = DaggerBonusComponent
            .builder()
            .appComponent(appComponent)
            .activityComponent(activityComponent)
            .fragmentModule(FragmentModule(this))
            .build()
        component!!.inject(this)
    }

    /**
     * Throws if called before onCreate has built the component.
     */
    override fun getComponent(): BonusComponent = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        // The component is built and injected before super.onCreate, so router and holder are
        // already set when the superclass runs.
        initComponent()

        super.onCreate(savedInstanceState)

        // Runs only on first creation; after a restore the root is not set again.
        if (savedInstanceState == null) {
            router.newRootScreen(AppRouter.bonusDetails(requireArguments().getBoolean(ARG_BONUS_DETAILS)))
        }
    }

    companion object {
        fun newInstance(isAfterRegistration: Boolean): BonusDetailsFragment = BonusDetailsFragment().apply {
            arguments = bundleOf(ARG_BONUS_DETAILS to isAfterRegistration)
        }
    }
}

private const val ARG_BONUS_DETAILS = "ru.goulash.losossir.ARG_BONUS_DETAILS"

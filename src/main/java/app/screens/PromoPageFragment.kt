/*
 * Hosts the promo-page flow. It builds an AppComponent from the app and activity components and
 * injects its router and navigator holder. On first creation it sets the promo-page screen as the
 * root, passing a page id and a page-id array read from its arguments.
 */
package app.screens

import android.os.Bundle
import app.base.FlowFragment
import di.AppComponent
import di.DaggerAppComponent
import di.HasComponent
import javax.inject.Inject
import modules.FragmentModule
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import ru.obterel.android.AppRouter

class PromoPageFragment : FlowFragment(), HasComponent<AppComponent> {
    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: NavigatorHolder

    private var component: AppComponent? = null

    private fun initComponent() {
        component = DaggerAppComponent
            .builder()
            .appComponent(appComponent)
            .activityComponent(activityComponent)
            .fragmentModule(FragmentModule(this))
            .build()
    }

    /**
     * Throws if called before onCreate has built the component.
     */
    override fun getComponent(): AppComponent = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        initComponent()
        super.onCreate(savedInstanceState)
        // Injection happens after super.onCreate returns, so router and holder are unset while the
        // superclass runs but are set before the root screen is chosen below.
        component!!.inject(this)

        if (savedInstanceState == null) {
            // Missing arguments fall back to Int.MIN_VALUE and an empty array.
            router.newRootScreen(
                AppRouter.promoPage(
                    requireArguments().getInt(BUNDLE_KEY_PROMO_PAGE, Int.MIN_VALUE),
                    requireArguments().getIntArray(BUNDLE_KEY_PROMO_PAGE_ARRAY) ?: intArrayOf()
                )
            )
        }
    }

    companion object {
        fun newInstance(pageId: Int?, pageIdArray: IntArray?): PromoPageFragment {
            val args = Bundle()
            // Both values are stored only together: newInstance(5, null) leaves the bundle empty,
            // so onCreate passes Int.MIN_VALUE and an empty array.
            if (pageId != null && pageIdArray != null) {
                args.putInt(BUNDLE_KEY_PROMO_PAGE, pageId)
                args.putIntArray(BUNDLE_KEY_PROMO_PAGE_ARRAY, pageIdArray)
            }

            return PromoPageFragment().apply {
                arguments = args
            }
        }
    }
}

private const val BUNDLE_KEY_PROMO_PAGE = "ru.goulash.losossir.extra.PROMO_PAGE"
private const val BUNDLE_KEY_PROMO_PAGE_ARRAY = "ru.goulash.losossir.extra.PROMO_PAGE_ARRAY"

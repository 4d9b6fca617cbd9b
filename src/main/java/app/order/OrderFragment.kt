package app.order

import android.os.Bundle
import app.base.FlowFragment
import di.OrderComponent as AppComponent2
import di.DaggerOrderComponent as BonusComponentBuilder
import di.HasComponent as ComponentProvider
import javax.inject.Inject
import modules.FragmentModule
import com.github.terrakok.cicerone.NavigatorHolder as PresenterHolder
import com.github.terrakok.cicerone.Router
import ru.obterel.android.AppRouter

/**
 * Handles order flow
 */
class OrderFragment :
    FlowFragment(),
    ComponentProvider<AppComponent2> {

    @Inject
    override lateinit var router: Router

    @Inject
    override lateinit var holder: PresenterHolder
    private var component: AppComponent2? = null

    private fun injectDependencies() {
        this.component = BonusComponentBuilder
            .builder()
            .appComponent(appComponent)
            .module(FragmentModule(this))
            .build()
            .also { it.inject(this) }
    }

    override fun getComponent(): AppComponent2 = component!!

    override fun onCreate(savedInstanceState: Bundle?) {
        injectDependencies()
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val orderNumber = requireArguments().getString(ARG_ORDER_NUMBER, "")
            this.router.replaceScreen(AppRouter.orderScreen(true, orderNumber))
        }
    }

    companion object {
        private const val ARG_ORDER_NUMBER = "ru.goulash.losossir.order_number"

        fun newInstance(orderNumber: String): OrderFragment {
            return OrderFragment().apply {
                arguments = Bundle(1).apply {
                    putString(ARG_ORDER_NUMBER, orderNumber)
                }
            }
        }
    }
}

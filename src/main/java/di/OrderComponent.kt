/*
 * Fragment-scoped component for the order, courier position and tips screens, built from
 * ApplicationComponent and a FragmentModule.
 */
package di

import app.order.OrderFragment
import dagger.Component
import modules.FragmentModule
import ru.obterel.android.feature.courier.CourierPositionFragment
import ru.obterel.android.feature.order.tips.TipsFragment
import ru.obterel.android.feature.order.tips.TipsReceiptFragment

@PerFragment
@Component(dependencies = [ApplicationComponent::class], modules = [FragmentModule::class])
interface OrderComponent {

    fun inject(fragment: OrderFragment)
    fun inject(fragment: CourierPositionFragment)
    /**
     * Dagger accepts any name for a members-injection method, and only the parameter type selects
     * the target.
     */
    fun injectTipsFragment(fragment: TipsFragment)
    fun injectTipsReceiptFragment(fragment: TipsReceiptFragment)

    @Component.Builder
    interface Builder {
        fun appComponent(component: ApplicationComponent): Builder
        fun module(module: FragmentModule): Builder
        fun build(): OrderComponent
    }
}

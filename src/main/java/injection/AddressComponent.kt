/*
 * Dagger component that injects the address-selection fragments and dialogs, built on the
 * application and activity components and scoped per fragment. Its builder must receive both
 * parent components and a FragmentModule before build(), because Dagger requires every component
 * dependency and every module with constructor arguments to be supplied. Each built component
 * keeps its own per-fragment Cicerone from that module.
 */
package injection

import dagger.Component
import di.ActivityComponent
import di.ApplicationComponent
import di.PerFragment
import modules.FragmentModule
import ru.obterel.android.feature.address.SelectDeliveryFlowFragment
import ru.obterel.android.feature.address.screen.city.SelectCityDialog
import ru.obterel.android.feature.address.screen.city.SelectCityFragment
import ru.obterel.android.feature.address.screen.map.SelectAddressOnMapFragment
import ru.obterel.android.feature.address.screen.search.SelectDeliverySearchDialog

@PerFragment
@Component(dependencies = [ApplicationComponent::class, ActivityComponent::class], modules = [FragmentModule::class])
interface AddressComponent {

    fun inject(fragment: SelectDeliveryFlowFragment)
    fun inject(fragment: SelectCityFragment)
    fun inject(dialog: SelectCityDialog)
    fun inject(fragment: SelectAddressOnMapFragment)
    fun inject(dialog: SelectDeliverySearchDialog)

    @Component.Builder
    interface Builder {
        fun appComponent(component: ApplicationComponent): Builder
        fun dependencies(component: ActivityComponent): Builder
        fun fragmentModule(module: FragmentModule): Builder
        fun build(): AddressComponent
    }
}

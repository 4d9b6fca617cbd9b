/*
 * Dagger component in PerFragment scope that depends on both the application and activity
 * components plus FragmentModule, and injects the bonus details and bonus registration fragments.
 * Two BonusDetailsFragment classes from different packages are covered, each with its own inject
 * overload. Both dependency components must be passed to the builder before build.
 */
package components

import dagger.Component
import di.ActivityComponent
import di.ApplicationComponent
import di.PerFragment
import modules.FragmentModule
import ru.obterel.android.feature.bonus.details.BonusDetailsFragment
import ru.obterel.android.feature.bonus.registration.RegistrationBonusFragment

@PerFragment
@Component(dependencies = [ApplicationComponent::class, ActivityComponent::class], modules = [FragmentModule::class])
interface BonusComponent {

    fun inject(fragment: app.screens.BonusDetailsFragment)
    fun inject(fragment: BonusDetailsFragment)
    fun inject(fragment: RegistrationBonusFragment)

    @Component.Builder
    interface Builder {
        fun appComponent(component: ApplicationComponent): Builder
        fun activityComponent(component: ActivityComponent): Builder
        fun fragmentModule(module: FragmentModule): Builder
        fun build(): BonusComponent
    }
}

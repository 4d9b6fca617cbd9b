/*
 * Fragment-scoped component for the profile editing flow. It depends only on ApplicationComponent,
 * so ActivityComponent's router is not available here, and its builder names that dependency host.
 */
package di

import dagger.Component
import modules.FragmentModule
import ru.obterel.android.feature.profile.EditProfileFlowFragment

@PerFragment
@Component(dependencies = [ApplicationComponent::class], modules = [FragmentModule::class])
interface EditProfileComponent {

    fun inject(fragment: EditProfileFlowFragment)

    @Component.Builder
    interface Builder {
        fun host(component: ApplicationComponent): Builder
        fun fragmentModule(module: FragmentModule): Builder
        fun build(): EditProfileComponent
    }
}

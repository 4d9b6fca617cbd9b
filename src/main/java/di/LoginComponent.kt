/*
 * Fragment-scoped component for the login flow, login from cart and SMS code screens, built from
 * ApplicationComponent and a FragmentModule. It has no ActivityComponent dependency, so it has no
 * GLOBAL router binding.
 */
package di

import app.login.LoginFlowFragment
import dagger.Component
import modules.FragmentModule
import ru.obterel.android.feature.login.LoginFromCartFragment
import ru.obterel.android.feature.login.sms.SmsFragment

@PerFragment
@Component(dependencies = [ApplicationComponent::class], modules = [FragmentModule::class])
interface LoginComponent {

    fun inject(fragment: LoginFlowFragment)
    fun inject(fragment: LoginFromCartFragment)
    fun inject(fragment: SmsFragment)

    @Component.Builder
    interface Builder {
        fun appComponent(component: ApplicationComponent): Builder
        fun module(module: FragmentModule): Builder
        fun build(): LoginComponent
    }
}

/*
 * Dagger component in PerService scope that draws on ApplicationComponent and ServiceModule to
 * inject FireBaseMessagingService; the builder must be given the application component before
 * build.
 */
package component

import dagger.Component
import di.ApplicationComponent
import javax.inject.Scope
import module.ServiceModule
import ru.obterel.android.firebase.FireBaseMessagingService

@Scope
annotation class PerService

@PerService
@Component(dependencies = [ApplicationComponent::class], modules = [ServiceModule::class])
interface ServiceComponent {

    fun inject(service: FireBaseMessagingService)

    @Component.Builder
    interface Builder {
        fun component(component: ApplicationComponent): Builder
        fun serviceModule(module: ServiceModule): Builder
        fun build(): ServiceComponent
    }
}

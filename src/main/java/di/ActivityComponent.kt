/*
 * Dagger component scoped per activity that depends on ApplicationComponent and owns one Cicerone
 * instance. Its module hands out that Cicerone's router, both unqualified and under the GLOBAL
 * name, along with its NavigatorHolder. globalRouter() re-exposes the named router so that
 * components depending on this one, such as AppComponent, can inject it. TutorialInjector adds one
 * more injection target.
 */
package di

import app.base.BaseBottomSheet
import com.github.terrakok.cicerone.Cicerone
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Scope
import ru.obterel.android.view.base.BaseActivity
import ru.obterel.android.feature.burger.address.SavedAddressesRedesignFragment
import ru.obterel.android.feature.burger.departments.list.DepartmentsListFragment
import ru.obterel.android.feature.burger.departments.map.DepartmentsMapFragment
import ru.obterel.android.feature.burger.address.dialog.edit.EditAddressesDialog
import ru.obterel.android.feature.chat.ImagePreviewDialogFragment
import ru.obterel.android.feature.chat.MessagesFragment

@Scope
annotation class PerActivity

@PerActivity
@Component(dependencies = [ApplicationComponent::class], modules = [ActivityComponent.ActivityModule::class])
interface ActivityComponent : TutorialInjector {

    @Named(GLOBAL)
    fun globalRouter(): Router

    fun inject(activity: BaseActivity)
    fun inject(sheet: BaseBottomSheet)
    fun inject(fragment: SavedAddressesRedesignFragment)
    fun inject(dialog: EditAddressesDialog)
    fun inject(fragment: DepartmentsMapFragment)
    fun inject(fragment: DepartmentsListFragment)
    fun inject(fragment: MessagesFragment)
    fun inject(dialog: ImagePreviewDialogFragment)

    @Module
    class ActivityModule {

        // Scoped, so within one component every binding below reads the same Cicerone. Without the
        // scope, each request would create a new one.
        @Provides
        @PerActivity
        fun cicerone(): Cicerone<Router> = Cicerone.create()

        @Provides
        fun router(cicerone: Cicerone<Router>): Router = cicerone.router

        @Provides
        @Named(GLOBAL)
        fun globalRouter(cicerone: Cicerone<Router>): Router = cicerone.router

        @Provides
        fun navigatorHolder(cicerone: Cicerone<Router>): NavigatorHolder = cicerone.getNavigatorHolder()
    }

    companion object {
        const val GLOBAL = "global"
    }
}

/**
 * The aliases let feature code refer to this same component under a feature name.
 */
typealias DepartmentsComponent = ActivityComponent

typealias ChatComponent = ActivityComponent

typealias ImagePreviewComponent = ActivityComponent

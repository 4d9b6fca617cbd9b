/*
 * Provides Cicerone navigation. The Cicerone is scoped per fragment component, so the router and
 * the navigator holder taken from it share one navigation channel.
 */
package modules

import androidx.fragment.app.Fragment
import com.github.terrakok.cicerone.Cicerone
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import dagger.Module
import dagger.Provides
import di.PerFragment

@Module
class FragmentModule(private val fragment: Fragment) {

    @Provides
    @PerFragment
    fun cicerone(): Cicerone<Router> = Cicerone.create()

    @Provides
    fun router(cicerone: Cicerone<Router>): Router = cicerone.router

    @Provides
    fun navigatorHolder(cicerone: Cicerone<Router>): NavigatorHolder = cicerone.getNavigatorHolder()
}

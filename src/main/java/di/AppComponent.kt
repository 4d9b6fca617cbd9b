/*
 * Fragment-scoped Dagger component built on ApplicationComponent, ActivityComponent and a
 * FragmentModule, so its targets can use application bindings and the activity's GLOBAL router. By
 * extending CheckoutComponent and CatalogComponent, it also takes on their inject methods.
 */
package di

import dagger.Component
import javax.inject.Scope
import modules.FragmentModule
import app.screens.PromoPageFragment
import ru.obterel.android.MainTabsFragment
import ru.obterel.android.feature.catalog.stories.BannerFragment
import ru.obterel.android.feature.catalog.stories.BannerPagerFragment
import ru.obterel.android.feature.user_year_review.flow.UserYearReviewFragment
import ru.obterel.android.feature.catalog.screens.home.HomeFragment
import ru.obterel.android.feature.catalog.screens.item.CartItemDialog
import ru.obterel.android.feature.catalog.screens.home.dialog.sort.SortCatalogDialog
import search.DishSearchDialog
import ru.obterel.android.feature.cart.delivery.CartDeliveryFragment
import ru.obterel.android.feature.cart.delivery.dialog.promoevent.PromoEventDialog

@Scope
annotation class PerFragment

@PerFragment
@Component(dependencies = [ApplicationComponent::class, ActivityComponent::class], modules = [FragmentModule::class])
interface AppComponent : CheckoutComponent, CatalogComponent {

    fun inject(fragment: MainTabsFragment)
    fun inject(fragment: HomeFragment)
    fun inject(dialog: CartItemDialog)
    fun inject(fragment: PromoPageFragment)
    fun inject(fragment: BannerPagerFragment)
    fun inject(fragment: BannerFragment)
    fun inject(fragment: UserYearReviewFragment)
    fun inject(dialog: SortCatalogDialog)
    fun inject(dialog: DishSearchDialog)
    fun inject(fragment: CartDeliveryFragment)
    fun inject(dialog: PromoEventDialog)

    /**
     * Every dependency is set through this builder before build(). Dagger's generated build()
     * throws IllegalStateException if a component dependency is left unset.
     */
    @Component.Builder
    interface Builder {
        fun appComponent(component: ApplicationComponent): Builder
        fun activityComponent(component: ActivityComponent): Builder
        fun fragmentModule(module: FragmentModule): Builder
        fun build(): AppComponent
    }
}

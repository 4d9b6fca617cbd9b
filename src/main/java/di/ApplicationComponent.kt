/*
 * Root singleton Dagger component built around an application Context. Its provision methods are
 * all that dependent components can see. The module supplies the context, one shared
 * CredentialStore, and a ShopApi created from the Retrofit client, whose HttpErrorLogger receives
 * that same store.
 */
package di

import android.content.Context
import credentials.CredentialStore
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import network.ApiClient
import app.errorlog.HttpErrorLogger
import appsettings.AppSettings
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.network.ShopApi
import util.Utility

@Singleton
@Component(modules = [ApplicationComponent.ApplicationModule::class])
interface ApplicationComponent {

    fun context(): Context
    fun credentialStore(): CredentialStore
    fun utility(): Utility
    fun appCache(): AppCache
    fun appSettings(): AppSettings
    fun shopApi(): ShopApi

    /**
     * Holds the Context passed in, so the generated builder must be given an instance of this
     * module.
     */
    @Module
    class ApplicationModule(private val context: Context) {

        @Provides
        fun context(): Context = context

        @Provides
        @Singleton
        fun credentialStore(): CredentialStore = CredentialStore(context)

        @Provides
        @Singleton
        fun shopApi(credentialStore: CredentialStore): ShopApi =
            ApiClient.retrofit(HttpErrorLogger(credentialStore)).create(ShopApi::class.java)
    }
}

package di

import android.content.Context
import credentials.CredentialStore
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import util.Utility

/** The app's root component: what lives as long as the app. */
@Singleton
@Component(modules = [ApplicationComponent.ApplicationModule::class])
interface ApplicationComponent {

    fun context(): Context
    fun credentialStore(): CredentialStore
    fun utility(): Utility

    @Module
    class ApplicationModule(private val context: Context) {

        @Provides
        fun context(): Context = context

        @Provides
        @Singleton
        fun credentialStore(): CredentialStore = CredentialStore(context)
    }
}

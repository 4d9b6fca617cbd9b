package module

import android.app.Service
import dagger.Module
import dagger.Provides

@Module
class ServiceModule(private val service: Service) {

    @Provides
    fun service(): Service = service
}

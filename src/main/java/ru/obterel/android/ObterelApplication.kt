package ru.obterel.android

import android.app.Application
import di.ApplicationComponent
import di.DaggerApplicationComponent

class ObterelApplication : Application() {

    lateinit var component: ApplicationComponent

    override fun onCreate() {
        super.onCreate()
        component = DaggerApplicationComponent.builder()
            .applicationModule(ApplicationComponent.ApplicationModule(this))
            .build()
    }
}

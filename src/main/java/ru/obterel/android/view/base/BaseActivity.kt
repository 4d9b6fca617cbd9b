/*
 * Base for activities. It builds a Dagger ActivityComponent from the application's component,
 * injects the router and navigator holder, and attaches a Cicerone AppNavigator only while the
 * activity is resumed. Subclasses and their fragments get the component through getComponent.
 */
package ru.obterel.android.view.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.github.terrakok.cicerone.NavigatorHolder
import com.github.terrakok.cicerone.Router
import com.github.terrakok.cicerone.androidx.AppNavigator
import di.ActivityComponent
import di.DaggerActivityComponent
import javax.inject.Inject
import ru.obterel.android.ObterelApplication

abstract class BaseActivity : AppCompatActivity() {

    @Inject
    lateinit var router: Router

    @Inject
    lateinit var navigatorHolder: NavigatorHolder

    private lateinit var component: ActivityComponent

    /**
     * Lazy, so it is created only after the activity exists. It places fragments in
     * android.R.id.content.
     */
    private val navigator by lazy { AppNavigator(this, android.R.id.content) }

    fun getComponent(): ActivityComponent = component

    override fun onCreate(savedInstanceState: Bundle?) {
        // The component is built and injected before super.onCreate, so fragments restored during
        // super already find injected fields and a component.
        component = DaggerActivityComponent.builder()
            .applicationComponent((application as ObterelApplication).component)
            .build()
        component.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Attached in onResumeFragments, when fragment transactions are allowed; Cicerone holds
        // commands while no navigator is set.
        navigatorHolder.setNavigator(navigator)
    }

    override fun onPause() {
        // Detached before super.onPause, so no navigation runs while the activity is paused.
        navigatorHolder.removeNavigator()
        super.onPause()
    }
}

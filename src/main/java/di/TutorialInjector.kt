/*
 * Adds the tutorial flow as an injection target of ActivityComponent, which extends this
 * interface.
 */
package di

import onboarding.tutorial.TutorialFlowFragment

interface TutorialInjector {
    fun inject(fragment: TutorialFlowFragment)
}

package di

import onboarding.tutorial.TutorialFlowFragment

/** Injects the onboarding tutorial (the activity's component does: the tutorial is a screen of the whole app). */
interface TutorialInjector {
    fun inject(fragment: TutorialFlowFragment)
}

/*
 * Resume points read by OnboardingVideoHolder; any other value restarts playback.
 */
package com.lorvoro.nook_client.onboarding

internal object OnboardingStep {
    const val GENDER = 0
    const val BIRTHDAY = 1
    const val BIRTHPLACE = 2
    const val DONE = 3
}

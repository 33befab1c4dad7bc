/*
 * Holds the extra keys that carry the q1 and q2 texts into the main screen.
 */
package com.lorvoro.nook_client.onboarding.newflow.navigation

object OnboardingChatbotExtras {
    const val KEY_Q1_TEXT = "onboarding_q1_text"

    const val KEY_Q2_TEXT = "onboarding_q2_text"
}

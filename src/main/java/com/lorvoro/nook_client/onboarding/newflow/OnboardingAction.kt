/*
 * Defines the user intents the onboarding flow can send, grouped by screen: the guide pager,
 * footer buttons, two questions with choice and free-text variants, the loading countdown and auth
 * consent.
 */
package com.lorvoro.nook_client.onboarding.newflow

/** Discrete user intents. */
sealed interface OnboardingAction {

    // ── Guide ──
    data class GuidePagerSettled(val index: Int) : OnboardingAction

    data object Forward : OnboardingAction
    data object GuideStep3Cta : OnboardingAction

    // ── Footer ──
    data object Back : OnboardingAction
    data object Skip : OnboardingAction

    // ── Q1 ──
    data class SelectQ1(val optionId: String?) : OnboardingAction
    data class UpdateQ1Free(val text: String) : OnboardingAction
    /**
     * Carries no target mode, so whatever handles it must flip the current mode.
     */
    data object ToggleQ1Mode : OnboardingAction
    data object TypewriterDone : OnboardingAction

    // ── Q2 ──
    data class SelectQ2(val optionId: String) : OnboardingAction
    data class UpdateQ2Free(val text: String) : OnboardingAction
    data object ToggleQ2Mode : OnboardingAction

    // ── Loading ──
    data object CountdownTick : OnboardingAction
    data object CountdownFinished : OnboardingAction

    // ── Auth ──
    data object AuthAgreed : OnboardingAction
    data object AuthDenied : OnboardingAction
}

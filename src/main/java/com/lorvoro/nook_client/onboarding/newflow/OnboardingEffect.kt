/*
 * One-shot outcomes of onboarding: finishing, or opening the chatbot with both answers as text.
 */
package com.lorvoro.nook_client.onboarding.newflow

/** One-shot effects. */
sealed interface OnboardingEffect {
    data object Finish : OnboardingEffect

    data class NavigateToChatbot(
        val q1Text: String,
        val q2Text: String,
    ) : OnboardingEffect
}

/*
 * Saved answers plus the OnboardingStep value that onboarding resumes from.
 */
package com.lorvoro.nook_client.onboarding

internal data class OnboardingRestoreState(
    val hasGender: Boolean,
    val hasBirthday: Boolean,
    val hasBirthplace: Boolean,
    val step: Int,
)

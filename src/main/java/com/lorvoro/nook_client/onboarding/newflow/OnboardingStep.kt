package com.lorvoro.nook_client.onboarding.newflow

/**
 * Wizard step, in declaration order.
 */
enum class OnboardingStep {
    Guide1,
    Guide2,
    Guide3,
    Q1Choice,
    Q1Free,
    Q2Choice,
    Q2Free,
    Loading,
    Done;

    /**
     * There is no else branch, so a new step won't compile until it is mapped to a group.
     */
    val group: StepGroup
        get() = when (this) {
            Guide1, Guide2, Guide3 -> StepGroup.Guide
            Q1Choice, Q1Free, Q2Choice, Q2Free -> StepGroup.Survey
            Loading -> StepGroup.Loading
            Done -> StepGroup.Done
        }

    /**
     * Lookup matches entry names, so renaming an entry makes stored values with the old name
     * return null.
     */
    companion object {
        /** Case-insensitive lookup by name; null when [raw] is null or unknown. */
        fun fromStorage(raw: String?): OnboardingStep? =
            raw?.let { name ->
                entries.find { it.name.equals(name, ignoreCase = true) }
            }
    }
}

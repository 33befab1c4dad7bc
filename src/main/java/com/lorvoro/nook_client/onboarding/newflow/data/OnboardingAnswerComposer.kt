/*
 * Builds the answer text for each survey question from a draft: its free text when free input is
 * flagged, otherwise the chosen option's label from the survey config.
 */
package com.lorvoro.nook_client.onboarding.newflow.data

object OnboardingAnswerComposer {
    fun composeQ1Text(draft: OnboardingDraft, config: SurveyConfig): String {
        return if (draft.q1UsesFreeInput) {
            draft.q1FreeText
        } else {
            val opt = config.survey1.options.find { it.id == draft.q1OptionId } ?: return ""
            opt.title
        }
    }

    fun composeQ2Text(draft: OnboardingDraft, config: SurveyConfig): String {
        return if (draft.q2UsesFreeInput) {
            draft.q2FreeText
        } else {
            val q1 = draft.q1OptionId ?: return ""
            // Question 2 options depend on the question 1 pick, so a missing pick, variant or
            // option yields an empty string.
            val variant = config.survey2.variants[q1] ?: return ""
            val opt = variant.options.find { it.id == draft.q2OptionId }
            opt?.text ?: ""
        }
    }
}

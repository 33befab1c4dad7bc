/*
 * Maps a loosely formatted type string onto one of three kinds.
 */
package com.lorvoro.nook_client.page.evaluation.data

enum class QuestionnaireKind {
    MBTI,
    SMTI,
    GENERAL;

    companion object {
        fun from(questionnaireType: String?): QuestionnaireKind {
            // Trimming and lowercasing make " MBTI " match the MBTI key, while null or unmatched
            // input gives GENERAL.
            val normalized = questionnaireType?.trim()?.lowercase().orEmpty()
            return when (normalized) {
                QuestionnaireTypeKey.MBTI -> MBTI
                QuestionnaireTypeKey.SMTI -> SMTI
                else -> GENERAL
            }
        }
    }
}

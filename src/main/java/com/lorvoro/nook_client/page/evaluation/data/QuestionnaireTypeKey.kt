/*
 * Lowercase type keys; QuestionnaireKind.from matches trimmed, lowercased input against MBTI and
 * SMTI only.
 */
package com.lorvoro.nook_client.page.evaluation.data

object QuestionnaireTypeKey {
    const val UNSPECIFIED = ""
    const val MBTI = "mbti"
    const val SMTI = "smti"
    const val JUNG_EIGHT_DIMENSION_FLOW = "jung_eight_dimension"
}

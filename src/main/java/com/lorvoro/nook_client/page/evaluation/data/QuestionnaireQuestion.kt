/*
 * A question's integer id, its text and its RawOption list.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class QuestionnaireQuestion(
    val q_id: Int,
    val question_text: String,
    val options: List<RawOption>
)

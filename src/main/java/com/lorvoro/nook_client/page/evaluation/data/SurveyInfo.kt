/*
 * Survey header fields; title and calculation_method are required, others optional.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class SurveyInfo(
    val title: String,
    val calculation_method: String,
    val description: String? = null,
    val total_questions: Int? = null
)

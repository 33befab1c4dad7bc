/*
 * Mirrors SurveyInfo's fields, but positional constructor order puts total_questions before
 * description.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class SurveyMetadata(
    val title: String,
    val calculation_method: String,
    val total_questions: Int? = null,
    val description: String? = null
)

/*
 * Model of questionnaire content whose snake_case property names mirror the JSON keys. Every
 * property has a default: lists are empty and sections are null.
 */
package com.lorvoro.nook_client.page.evaluation.data

data class QuestionnaireDetailData(
    val survey_info: SurveyInfo? = null,
    val survey_metadata: SurveyMetadata? = null,
    val questions: List<RawQuestion> = emptyList(),
    val scoring_logic: ScoringLogic? = null,
    val common_options: List<CommonOption>? = null,
    val results_interpretation: List<QuestionnaireResult> = emptyList(),
    // 是否使用特殊逻辑的标记
    val use_special_logic: String? = null,
)

/*
 * Questionnaire record from the server. Each @SerializedName accepts both the camelCase and the
 * snake_case key, so either spelling fills the same field. content stays a raw JsonElement for
 * later parsing, and latestSubmissionId is null when there is no submission.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class QuestionnaireDto(
    val id: Long,
    val title: String?,
    val description: String?,
    @SerializedName(value = "coverPath", alternate = ["cover_path"])
    val coverPath: String?,
    @SerializedName(value = "contentFileName", alternate = ["content_file_name"])
    val contentFileName: String?,
    @SerializedName(value = "completedSurveyCount", alternate = ["completed_survey_count"])
    val completedSurveyCount: Int,
    // 问卷内容先用 JsonElement 接收，再在外层解析。
    val content: JsonElement?,
    @SerializedName(value = "questionnaireType", alternate = ["questionnaire_type"])
    val questionnaireType: String? = null,
    @SerializedName(value = "latestSubmissionId", alternate = ["latest_submission_id"])
    val latestSubmissionId: Long? = null,
)

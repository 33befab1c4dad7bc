/*
 * Draft of a questionnaire in progress; explicit Gson keys keep stored JSON readable if properties
 * are renamed.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.google.gson.annotations.SerializedName

internal data class StoredEvaluationDraft(
    @SerializedName("questionnaireId")
    val questionnaireId: Long,
    @SerializedName("answersByQuestionId")
    val answersByQuestionId: Map<String, Int>?,
    @SerializedName("currentQuestionId")
    val currentQuestionId: Int? = null,
    @SerializedName("orderQuestionIds")
    val orderQuestionIds: List<Int>? = null,
    @SerializedName("updatedAt")
    val updatedAt: Long,
    @SerializedName("version")
    val version: Int
)

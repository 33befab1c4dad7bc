package com.lorvoro.nook_client.page.evaluation

import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireQuestion
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireResult

/**
 * Immutable screen state. Every field has a default, so a fresh instance shows the SELECTION view,
 * not loading, with no question, answers or result.
 */
data class EvaluationOptionsUiState(
    val loading: Boolean = false,
    val errorMessage: String? = null,

    val title: String = "",
    val counter: String = "",
    val currentStep: Int = 1,
    val totalSteps: Int = 0,

    val currentQuestion: QuestionnaireQuestion? = null,
    val answers: Map<Int, Int> = emptyMap(),

    val result: QuestionnaireResult? = null,
    val viewMode: EvaluationViewMode = EvaluationViewMode.SELECTION,
    val resultRawJson: String? = null,
    val serverQuestionnaireType: String? = null,
    val submitCompletedAt: Long? = null,
    val submissionResultLoadedAt: Long? = null,
    val serverFavorited: Boolean = false,
    val serverFavoriteId: Long? = null
)

/*
 * Holds one immutable snapshot of the evaluation screen: loading and error state, questionnaire
 * progress, the shown question and the answers so far, the result and view mode, submission
 * timestamps and favorite status. The defaults describe an idle selection screen with nothing
 * loaded.
 */
package com.lorvoro.nook_client.page.evaluation

import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireQuestion
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireResult

data class EvaluationOptionsUiState(
    val isLoading: Boolean = false,
    val loadError: String? = null,

    val questionnaireTitle: String = "",
    val stepLabel: String = "",
    val currentStep: Int = 1,
    val totalSteps: Int = 0,

    val currentQuestion: QuestionnaireQuestion? = null,
    val answers: Map<Int, Int> = emptyMap(),

    val result: QuestionnaireResult? = null,
    val viewMode: EvaluationViewMode = EvaluationViewMode.SELECTION,
    val rawResultJson: String? = null,
    val questionnaireType: String? = null,
    val submitSuccessAt: Long? = null,
    val submissionResultLoadedAt: Long? = null,
    val isFavorited: Boolean = false,
    val favoriteId: Long? = null
)

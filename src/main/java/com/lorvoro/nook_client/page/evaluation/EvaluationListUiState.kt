/*
 * State of the evaluation list screen, where a null errorKind means no error.
 */
package com.lorvoro.nook_client.page.evaluation

data class EvaluationListUiState(
    val isLoading: Boolean = false,
    val items: List<EvaluationItem> = emptyList(),
    val errorKind: EvaluationListErrorKind? = null
)

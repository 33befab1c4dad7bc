/*
 * The two modes of the evaluation page; SELECTION is the default in the UI state.
 */
package com.lorvoro.nook_client.page.evaluation

enum class EvaluationViewMode {
    SELECTION,
    RESULT
}

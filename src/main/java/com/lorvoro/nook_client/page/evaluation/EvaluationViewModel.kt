/*
 * Loads the questionnaire list from the repository and exposes it to the screen as one StateFlow
 * of list UI state. A refresh runs when the view model is created and again each time the
 * questionnaire submit event bus emits. Each refresh first marks the state as loading, then
 * replaces the whole state with either the items or an error kind. Every questionnaire that is
 * kept is checked against the local draft store, so the list can flag answers that were started
 * but not submitted. Failures are classed as network or server errors by exception type and by
 * message text.
 */
package com.lorvoro.nook_client.page.evaluation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.page.evaluation.data.EvaluationDraftRepository
import com.lorvoro.nook_client.page.evaluation.data.EvaluationRepository
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class EvaluationViewModel(
    application: Application,
    private val repository: EvaluationRepository = EvaluationRepository(application.applicationContext),
) : AndroidViewModel(application) {

    /**
     * Lazy, so the draft store is only built the first time a refresh reaches item mapping.
     */
    private val draftRepository by lazy { EvaluationDraftRepository(application.applicationContext) }

    /**
     * Starts out loading, so observers see a loading state before the first refresh coroutine has
     * updated it.
     */
    private val _uiState = MutableStateFlow(EvaluationListUiState(isLoading = true))
    val uiState: StateFlow<EvaluationListUiState> = _uiState

    init {
        refresh()
        // This collector lives as long as viewModelScope. Each submit event triggers a full reload
        // rather than a change to a single item.
        viewModelScope.launch {
            QuestionnaireSubmitEventBus.events.collect {
                refresh()
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // Uses copy, so the items already shown stay in place while the reload runs; only the
            // previous error is cleared.
            _uiState.value = _uiState.value.copy(isLoading = true, errorKind = null)
            runCatching { repository.getQuestionnaireList() }
                .onSuccess { resp ->
                    if (!resp.isSuccess) {
                        // A response whose isSuccess is false counts as a server error, even if it
                        // also carries data.
                        _uiState.value = EvaluationListUiState(
                            isLoading = false,
                            items = emptyList(),
                            errorKind = EvaluationListErrorKind.ServerError,
                        )
                        return@onSuccess
                    }
                    // Null data is handled the same way as an empty list, so it ends in the Empty
                    // state.
                    val dtos = resp.data ?: emptyList()
                    if (dtos.isEmpty()) {
                        _uiState.value = EvaluationListUiState(
                            isLoading = false,
                            items = emptyList(),
                            errorKind = EvaluationListErrorKind.Empty,
                        )
                        return@onSuccess
                    }
                    val items = dtos.mapNotNull { dto ->
                        when (dto.id) {
                            // Entries with id 1 or 8 are dropped and are never shown in the list.
                            1L -> null
                            8L -> null
                            else -> {
                                // 草稿检测失败时不影响列表展示
                                val hasDraft = runCatching { draftRepository.load(dto.id) != null }
                                    .getOrDefault(false)
                                // Null text fields become empty strings. coverPath, content and
                                // latestSubmissionId are passed through unchanged.
                                EvaluationItem(
                                    id = dto.id,
                                    title = dto.title.orEmpty(),
                                    description = dto.description.orEmpty(),
                                    coverPath = dto.coverPath,
                                    completedSurveyCount = dto.completedSurveyCount,
                                    questionnaireType = dto.questionnaireType.orEmpty(),
                                    content = dto.content,
                                    latestSubmissionId = dto.latestSubmissionId,
                                    hasLocalDraft = hasDraft,
                                )
                            }
                        }
                    }
                    // This second empty check covers a response in which every entry was filtered
                    // out, for example one that holds only ids 1 and 8.
                    if (items.isEmpty()) {
                        _uiState.value = EvaluationListUiState(
                            isLoading = false,
                            items = emptyList(),
                            errorKind = EvaluationListErrorKind.Empty,
                        )
                    } else {
                        _uiState.value = EvaluationListUiState(
                            isLoading = false,
                            items = items,
                            errorKind = null,
                        )
                    }
                }
                .onFailure { e ->
                    val kind = if (isNetworkFailure(e)) {
                        EvaluationListErrorKind.Network
                    } else {
                        EvaluationListErrorKind.ServerError
                    }
                    // The items are replaced with an empty list, so a failed refresh clears a list
                    // that an earlier refresh had shown.
                    _uiState.value = EvaluationListUiState(
                        isLoading = false,
                        items = emptyList(),
                        errorKind = kind,
                    )
                }
        }
    }

    /**
     * An IOException always counts as a network failure. Otherwise the message is searched,
     * ignoring case, for three substrings, so "Read timeout" matches. A null message counts as a
     * server error.
     */
    private fun isNetworkFailure(e: Throwable): Boolean {
        if (e is IOException) return true
        val msg = e.message ?: return false
        return msg.contains("Unable to resolve host", ignoreCase = true) ||
            msg.contains("Failed to connect", ignoreCase = true) ||
            msg.contains("timeout", ignoreCase = true)
    }
}

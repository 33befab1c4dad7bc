/*
 * Holds the state of a personality-test result screen. `initialize` fills the state from the given
 * ids and JSON, then fetches the result when none could be parsed. `toggleFavorite` creates or
 * deletes a questionnaire favorite. All screen data lives in one `StateFlow` and changes only
 * through `copy`, while toasts and favorite success go out as one-shot `SharedFlow` events.
 * Favorite changes are broadcast on `QuestionnaireFavoriteEventBus` and mirrored from it, so other
 * screens stay in step.
 */
package com.lorvoro.nook_client.page.mbti_result

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.page.evaluation.data.EvaluationApi
import com.lorvoro.nook_client.page.favorites.data.CreateQuestionnaireFavoriteRequest
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi
import com.lorvoro.nook_client.page.mbti_result.data.MBTIResultModel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MBTIResultViewModel(application: Application) : AndroidViewModel(application) {

    private val favoritesApi = HttpRequest.create(UserFavoritesApi::class.java)
    private val evaluationApi = HttpRequest.create(EvaluationApi::class.java)

    private val _uiState = MutableStateFlow(MBTIResultUiState())
    val uiState: StateFlow<MBTIResultUiState> = _uiState.asStateFlow()

    /**
     * Zero replay means a toast emitted while nothing collects is dropped. Up to four can queue
     * behind a slow collector before `emit` suspends.
     */
    private val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    /**
     * The one-slot buffer lets the `tryEmit` in `requestFavorite` succeed while a collector is
     * attached; with no buffer it would return false and lose the event.
     */
    private val _favoriteSuccessEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val favoriteSuccessEvent: SharedFlow<Unit> = _favoriteSuccessEvent.asSharedFlow()

    // Tags favorite events sent by this view model so its own collector ignores them.
    private val selfSourceTag: Any = Any()

    init {
        viewModelScope.launch {
            // Runs for the view model's lifetime and updates only the favorite fields.
            QuestionnaireFavoriteEventBus.events.collect { event ->
                if (event.sourceTag === selfSourceTag) return@collect
                val current = _uiState.value
                // Events that arrive before `initialize` are dropped, since there is no
                // questionnaire to match yet.
                if (!current.initialized) return@collect
                if (current.questionnaireId <= 0 || event.questionnaireId != current.questionnaireId) return@collect
                _uiState.update {
                    if (event.isFavorited) {
                        it.copy(
                            favoriteId = event.favoriteId?.toString() ?: it.favoriteId,
                            favoritedFromServer = true
                        )
                    } else {
                        it.copy(favoriteId = null, favoritedFromServer = false)
                    }
                }
            }
        }
    }

    private fun str(resId: Int): String = getApplication<Application>().getString(resId)

    /**
     * The view model outlives configuration changes, so only the first call takes effect. Later
     * calls return without touching the loaded state.
     */
    fun initialize(
        questionnaireId: Long,
        submissionId: Long = 0,
        favoriteId: String?,
        resultJson: String?
    ) {
        if (_uiState.value.initialized) return
        val parsedModel = MBTIResultModel.fromJsonString(resultJson)
        // A fetch is needed only when the JSON did not parse and there is an id to fetch with. For
        // example, null JSON, `submissionId` 0 and `favoriteId` "12" gives loading true, which
        // leads to the favorite detail request.
        val loading = parsedModel == null && (submissionId > 0 || !favoriteId.isNullOrBlank())
        // A missing or unreadable favorited flag counts as not favorited.
        val favoritedFromServer = MBTIResultModel.extractFavorited(resultJson) ?: false
        _uiState.value = MBTIResultUiState(
            initialized = true,
            questionnaireId = questionnaireId,
            submissionId = submissionId,
            favoriteId = favoriteId,
            resultJsonForShare = resultJson,
            model = parsedModel,
            isLoadingResult = loading,
            favoritedFromServer = favoritedFromServer
        )
        if (loading) {
            triggerResultFetch()
        }
    }

    fun retryLoadResult() {
        // This guard keeps a second tap from starting a parallel fetch while one is running.
        if (_uiState.value.isLoadingResult) return
        _uiState.update { it.copy(isLoadingResult = true, loadError = false) }
        triggerResultFetch()
    }

    private fun triggerResultFetch() {
        val current = _uiState.value
        // A positive `submissionId` wins over `favoriteId`. With neither present, no request is
        // made.
        when {
            current.submissionId > 0 -> fetchSubmissionResult(current.submissionId)
            !current.favoriteId.isNullOrBlank() -> fetchFavoriteDetail(current.favoriteId)
            else -> Unit
        }
    }

    private fun fetchSubmissionResult(submissionId: Long) {
        viewModelScope.launch {
            // A thrown exception, a non-success response and null data all become null here and
            // end in `loadError`.
            val dto = runCatching { evaluationApi.getSubmissionResult(submissionId) }
                .getOrNull()
                ?.takeIf { it.isSuccess }
                ?.data
            if (dto != null) {
                val rawResultJson = dto.rawResult?.toString()
                // If the raw JSON is missing or does not parse, the model is built from the
                // personality type and analysis fields instead.
                val parsed = MBTIResultModel.fromJsonString(rawResultJson)
                    ?: MBTIResultModel.fromSubmit(dto.personalityType, dto.analysis)
                // A favorite id of zero or below counts as absent, so any id passed to
                // `initialize` is kept.
                val resolvedFavoriteId = dto.favoriteId?.takeIf { it > 0 }?.toString()
                _uiState.update {
                    it.copy(
                        resultJsonForShare = rawResultJson ?: it.resultJsonForShare,
                        model = parsed,
                        favoriteId = resolvedFavoriteId ?: it.favoriteId,
                        favoritedFromServer = dto.favorited ?: false,
                        isLoadingResult = false,
                        loadError = false
                    )
                }
            } else {
                _uiState.update { it.copy(isLoadingResult = false, loadError = true) }
            }
        }
    }

    private fun fetchFavoriteDetail(favoriteId: String) {
        // A favorite id that is not numeric fails at once, without a network call.
        val favIdLong = favoriteId.toLongOrNull() ?: run {
            _uiState.update { it.copy(isLoadingResult = false, loadError = true) }
            return
        }
        viewModelScope.launch {
            val detail = runCatching { favoritesApi.getQuestionnaireFavoriteDetail(favIdLong) }
                .getOrNull()
                ?.takeIf { it.isSuccess }
                ?.data
            if (detail != null) {
                val json = detail.toString()
                val parsed = MBTIResultModel.fromJsonString(json)
                // Unlike `initialize`, an absent flag here defaults to favorited.
                val favOnServer = MBTIResultModel.extractFavorited(json) ?: true
                _uiState.update {
                    it.copy(
                        model = parsed,
                        resultJsonForShare = json,
                        isLoadingResult = false,
                        loadError = false,
                        favoritedFromServer = favOnServer
                    )
                }
            } else {
                _uiState.update { it.copy(isLoadingResult = false, loadError = true) }
            }
        }
    }

    fun toggleFavorite() {
        val current = _uiState.value
        // This stops repeated taps while a create or delete request is still running.
        if (current.isFavoriteRequesting) return
        // The result counts as favorited if an id is known or the server said so. With the flag
        // set but no id, nothing can be deleted, so the failure toast is shown.
        if (current.favoriteId != null || current.favoritedFromServer) {
            current.favoriteId?.let { requestUnfavorite(it) } ?: viewModelScope.launch {
                _toastEvent.emit(str(R.string.favorites_unfavorite_failed))
            }
        } else {
            requestFavorite()
        }
    }

    private fun requestFavorite() {
        val currentState = _uiState.value
        val resultJson = currentState.resultJsonForShare
        val questionnaireId = currentState.questionnaireId
        // Creating a favorite needs both non-blank result JSON and a positive questionnaire id.
        if (resultJson.isNullOrBlank() || questionnaireId <= 0) {
            viewModelScope.launch { _toastEvent.emit(str(R.string.favorites_test_result_no_content)) }
            return
        }
        // The flag is set before the coroutine starts, so a second `toggleFavorite` returns early
        // at once.
        _uiState.update { it.copy(isFavoriteRequesting = true) }
        viewModelScope.launch {
            val response = runCatching {
                favoritesApi.createQuestionnaireFavorite(
                    CreateQuestionnaireFavoriteRequest(questionnaireId, resultJson)
                )
            }.getOrNull()
            val newFavoriteId = response?.data
            if (response?.isSuccess == true && newFavoriteId != null) {
                _uiState.update {
                    it.copy(isFavoriteRequesting = false, favoriteId = newFavoriteId.toString(), favoritedFromServer = true)
                }
                _favoriteSuccessEvent.tryEmit(Unit)
                // The event is tagged with `selfSourceTag` so this instance's own collector in
                // `init` skips it. Other screens apply it.
                QuestionnaireFavoriteEventBus.emit(questionnaireId, newFavoriteId, true, selfSourceTag)
            } else {
                _uiState.update { it.copy(isFavoriteRequesting = false) }
                _toastEvent.emit(str(R.string.favorites_add_failed))
            }
        }
    }

    private fun requestUnfavorite(favoriteId: String) {
        // A non-numeric id returns silently, without setting `isFavoriteRequesting` or showing a
        // toast.
        val favoriteIdLong = favoriteId.toLongOrNull() ?: return
        // The questionnaire id is read before the request so the broadcast names the questionnaire
        // that was current when the tap happened.
        val questionnaireId = _uiState.value.questionnaireId
        _uiState.update { it.copy(isFavoriteRequesting = true) }
        viewModelScope.launch {
            val response = runCatching {
                favoritesApi.deleteQuestionnaireFavorite(favoriteIdLong)
            }.getOrNull()
            if (response?.isSuccess == true) {
                // Clearing both the id and the server flag makes the next toggle create a favorite
                // again.
                _uiState.update { it.copy(isFavoriteRequesting = false, favoriteId = null, favoritedFromServer = false) }
                _toastEvent.emit(str(R.string.favorites_cancel_favorite_success))
                QuestionnaireFavoriteEventBus.emit(questionnaireId, null, false, selfSourceTag)
            } else {
                _uiState.update { it.copy(isFavoriteRequesting = false) }
                _toastEvent.emit(str(R.string.favorites_unfavorite_failed))
            }
        }
    }
}

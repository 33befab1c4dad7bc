/*
 * Loads one case by id from the repository and exposes the outcome as a state flow, while failure
 * messages go out as one-off toast events. load runs at most once until retry clears its flag. It
 * first sets a loading state, then replaces it with either mapped content or an error state.
 */
package com.lorvoro.nook_client.page.experience

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.experience.data.ExperienceDetailRepository
import com.lorvoro.nook_client.page.experience.data.toExperienceDetailUiState

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ExperienceDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = ExperienceDetailRepository()
    /**
     * Set before any work, so a second load call does nothing until retry resets it.
     */
    private var loadStarted = false

    private val _screenState = MutableStateFlow(ExperienceDetailScreenState())
    val screenState: StateFlow<ExperienceDetailScreenState> = _screenState.asStateFlow()

    /**
     * The buffer of four lets emit return without suspending when collectors lag. Because the
     * default replay is zero, late subscribers miss earlier toasts.
     */
    private val _toastEvent = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toastEvent: SharedFlow<String> = _toastEvent.asSharedFlow()

    fun load(caseId: Long) {
        if (loadStarted) return
        loadStarted = true
        // Ids of zero or below fail at once, with no repository call and no toast.
        if (caseId <= 0L) {
            _screenState.value = ExperienceDetailScreenState(loadError = true)
            return
        }
        _screenState.value = ExperienceDetailScreenState(isLoading = true)
        viewModelScope.launch {
            // A thrown exception becomes null here, so it takes the same error path as an
            // unsuccessful response.
            val response = runCatching { repository.getCaseById(caseId) }.getOrNull()
            val data = response?.takeIf { it.isSuccess }?.data
            if (data != null) {
                _screenState.value = ExperienceDetailScreenState(
                    content = data.toExperienceDetailUiState(),
                )
            } else {
                _screenState.value = ExperienceDetailScreenState(loadError = true)
                // A missing or blank server message falls back to the localized load-failed
                // string.
                val message = response?.message?.takeIf { it.isNotBlank() }
                    ?: getApplication<Application>().getString(R.string.common_error_load_failed)
                _toastEvent.emit(message)
            }
        }
    }

    fun retry(caseId: Long) {
        // The flag must be cleared first, or load would return immediately.
        loadStarted = false
        _screenState.value = ExperienceDetailScreenState()
        load(caseId)
    }
}

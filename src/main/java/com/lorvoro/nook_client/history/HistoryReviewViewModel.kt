package com.lorvoro.nook_client.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HistoryReviewViewModel(application: Application) : AndroidViewModel(application) {
    private val profileApi: ProfileApi = HttpRequest.create(ProfileApi::class.java)
    private val _uiState = MutableStateFlow(HistoryReviewUiState())
    val uiState: StateFlow<HistoryReviewUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Any thrown error becomes null, so a failed request ends in an empty list rather than
            // a crash. Only page 1 with size 50 is requested.
            val response = runCatching { profileApi.getReviewCardsPage(1, 50) }.getOrNull()
            val mapped = if (response != null && response.isSuccess) {
                val data = response.data
                // Sorting happens before mapping, so each index passed to the mapper follows this
                // descending order. Items the mapper returns null for are dropped.
                data?.content.orEmpty()
                    .sortedByDescending { item -> resolveSortEpochMillis(item) }
                    .mapIndexedNotNull { index, item -> item.toHistoryReviewItem(getApplication(), index) }
            } else {
                emptyList()
            }

            _uiState.update {
                it.copy(
                    isLoading = false,
                    items = mapped
                )
            }
        }
    }
}

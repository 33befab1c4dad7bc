/*
 * Mirrors the user session into one observable MainUiState and lets callers stash one-shot pending
 * values and clear them later. Only the init collector writes the session fields; each pending
 * field has its own setter and clearer. Every write goes through update, which retries on
 * contention, so concurrent changes to different fields do not overwrite each other.
 */
package com.lorvoro.nook_client.main

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.login.session.UserSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Starts from defaults, so isLoginStateReady stays false until the first combined session
     * emission arrives.
     */
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // combine waits until all three flows have emitted once, then emits again whenever any
            // one changes, pairing it with the others' latest values; the collection ends when
            // viewModelScope is cancelled.
            combine(
                UserSessionManager.loginStateFlow,
                UserSessionManager.nicknameFlow,
                UserSessionManager.avatarUrlFlow
            ) { isLoggedIn, nickname, avatarUrl ->
                Triple(isLoggedIn, nickname, avatarUrl)
            }.collect { (isLoggedIn, nickname, avatarUrl) ->
                Log.d(
                    TAG,
                    "session update: isLoggedIn=$isLoggedIn nickname=$nickname avatar=${!avatarUrl.isNullOrBlank()}"
                )
                // Every emission sets isLoginStateReady to true, and no shown code resets it;
                // pending fields are left untouched by session changes.
                _uiState.update {
                    it.copy(
                        isLoggedIn = isLoggedIn,
                        isLoginStateReady = true,
                        nickname = nickname,
                        avatarUrl = avatarUrl
                    )
                }
            }
        }
    }

    /**
     * Passing null has the same effect as clearPendingTaskSelectedDate.
     */
    fun setPendingTaskSelectedDate(date: String?) {
        _uiState.update { it.copy(pendingTaskSelectedDate = date) }
    }

    fun setPendingHomeTabIndex(index: Int?) {
        _uiState.update { it.copy(pendingHomeTabIndex = index) }
    }

    fun setPendingNookComposerText(text: String?) {
        _uiState.update { it.copy(pendingNookComposerText = text) }
    }

    fun clearPendingTaskSelectedDate() {
        _uiState.update { it.copy(pendingTaskSelectedDate = null) }
    }

    fun clearPendingHomeTab() {
        _uiState.update { it.copy(pendingHomeTabIndex = null) }
    }

    fun clearPendingNookComposerText() {
        _uiState.update { it.copy(pendingNookComposerText = null) }
    }

    fun setPendingNookPlanType(planType: String?) {
        _uiState.update { it.copy(pendingNookPlanType = planType) }
    }

    fun clearPendingNookPlanType() {
        _uiState.update { it.copy(pendingNookPlanType = null) }
    }

    /**
     * Both answers are replaced together, so passing null for one clears it even when the other is
     * set.
     */
    fun setPendingOnboardingAnswers(q1: String?, q2: String?) {
        _uiState.update {
            it.copy(
                pendingOnboardingQ1Text = q1,
                pendingOnboardingQ2Text = q2
            )
        }
    }

    fun clearPendingOnboardingAnswers() {
        _uiState.update {
            it.copy(
                pendingOnboardingQ1Text = null,
                pendingOnboardingQ2Text = null
            )
        }
    }

    companion object {
        private const val TAG = "MainViewModel"
    }
}

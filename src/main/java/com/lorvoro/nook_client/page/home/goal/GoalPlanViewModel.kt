/*
 * Holds the goal-plan screen's suggestion list as a StateFlow and fills it either from a per-user
 * in-memory cache or from GoalSuggestionApi. loadSuggestions is the only writer of suggestions: it
 * runs one request at a time, keeps up to three non-blank items, and on failure falls back to
 * cached or built-in items with a hint resource. Init loads once, then reloads whenever the
 * session's user or login state changes.
 */
package com.lorvoro.nook_client.page.home.goal

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.login.session.UserSessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

class GoalPlanViewModel(application: Application) : AndroidViewModel(application) {

    private val app = getApplication<Application>()
    private val api = HttpRequest.create(GoalSuggestionApi::class.java)

    private val _uiState = MutableStateFlow(
        GoalPlanUiState()
    )
    val uiState: StateFlow<GoalPlanUiState> = _uiState.asStateFlow()

    /**
     * These record the session at construction, and the collector compares each emission against
     * them.
     */
    private var observedUserId: Long = currentUserId()
    private var observedLoginState: Boolean = UserSessionManager.isLoggedIn(app)
    private var loadJob: Job? = null

    init {
        viewModelScope.launch {
            UserSessionManager.loginStateFlow.collectLatest { loggedIn ->
                val nextUserId = currentUserId()
                val nextLoginState = loggedIn
                val userChanged = nextUserId != observedUserId
                val loginChanged = nextLoginState != observedLoginState
                // An emission that repeats the recorded user and login state is skipped, so it
                // doesn't start a second load alongside the one at the end of init.
                if (!userChanged && !loginChanged) return@collectLatest
                observedUserId = nextUserId
                observedLoginState = nextLoginState
                loadJob?.cancel()
                // The state is reset before reloading so the previous user's list and hint never
                // stay visible, and a cache hit for the new user refills it at once.
                _uiState.value = GoalPlanUiState()
                loadSuggestions(forceRefresh = false)
            }
        }
        loadSuggestions(forceRefresh = false)
    }

    /**
     * @param forceRefresh 为 true 时请求带 refresh（当前时间戳）
     * @param notifyFailureWithToast 失败时是否用 [ToastUtils] 提示
     */
    fun loadSuggestions(
        forceRefresh: Boolean = false,
        notifyFailureWithToast: Boolean = false
    ) {
        val userId = currentUserId()
        val previous = lastSuccessfulSuggestionsByUser[userId]
        // Unless forced, a non-empty cached list for this user is shown without a network call.
        if (!forceRefresh && !previous.isNullOrEmpty()) {
            _uiState.update {
                it.copy(
                    loading = false,
                    suggestions = previous,
                    suggestionHintResId = null
                )
            }
            return
        }
        // Only the latest request may write state, so an older in-flight request is cancelled.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            // refresh is 0 for normal loads and the current epoch milliseconds when forced.
            val result = runCatching { api.getTodaySuggestions(refresh = if (forceRefresh) System.currentTimeMillis() else 0) }
            // runCatching also catches cancellation, so this rethrows it and keeps a superseded
            // job from overwriting newer state.
            ensureActive()
            val response = result.getOrNull()
            val throwable = result.exceptionOrNull()
            // A failed or missing response yields an empty list. Blank contents are dropped and at
            // most three items are kept; for example, five items with one blank give the first
            // three of the other four.
            val loaded = response
                ?.takeIf { it.isSuccess }
                ?.data
                .orEmpty()
                .mapNotNull { dto ->
                    val text = dto.content.orEmpty().trim().ifEmpty { null } ?: return@mapNotNull null
                    GoalSuggestionUi(
                        id = dto.id,
                        icon = dto.icon.orEmpty(),
                        title = text
                    )
                }
                .take(3)
            if (loaded.isNotEmpty()) {
                lastSuccessfulSuggestionsByUser[userId] = loaded
                _uiState.update { it.copy(loading = false, suggestions = loaded, suggestionHintResId = null) }
            } else {
                // This is reached only when nothing usable came back. The user's last good list
                // wins; otherwise the built-in defaults are used.
                val fallback = lastSuccessfulSuggestionsByUser[userId].orEmpty().ifEmpty { DEFAULT_SUGGESTIONS }
                val feedback = resolveSuggestionFeedback(response, throwable)
                _uiState.update {
                    it.copy(
                        loading = false,
                        suggestions = fallback,
                        suggestionHintResId = feedback.inlineHintResId
                    )
                }
                if (notifyFailureWithToast) {
                    feedback.toastResId?.let { resId ->
                        withContext(Dispatchers.Main.immediate) {
                            ToastUtils.showShort(resId)
                        }
                    }
                }
            }
        }
    }

    private fun currentUserId(): Long = UserSessionManager.getUserId(app)

    private fun isNetworkError(throwable: Throwable?): Boolean {
        if (throwable == null) return false
        // An error counts as a network failure if it is an IOException or if its message mentions
        // host resolution, a failed connection or a timeout, matched case-insensitively.
        return throwable is IOException ||
            throwable.message?.contains("Unable to resolve host", ignoreCase = true) == true ||
            throwable.message?.contains("Failed to connect", ignoreCase = true) == true ||
            throwable.message?.contains("timeout", ignoreCase = true) == true
    }

    private fun resolveSuggestionFeedback(
        response: ApiResponse<List<GoalSuggestionDto>>?,
        throwable: Throwable?
    ): GoalSuggestionFeedback {
        // A successful response with no usable items means there was nothing to suggest, not a
        // failure.
        if (response?.isSuccess == true) {
            return GoalSuggestionFeedback(
                inlineHintResId = R.string.goal_plan_suggestion_empty
            )
        }
        return when {
            isNetworkError(throwable) ->
                GoalSuggestionFeedback(inlineHintResId = R.string.goal_plan_suggestion_network_error)
            else ->
                GoalSuggestionFeedback(inlineHintResId = R.string.goal_plan_suggestion_load_failed)
        }
    }

    companion object {
        /**
         * The cache lives in the companion, so every instance shares it for the life of the
         * process, keyed by user id. Only non-empty lists are stored.
         */
        private val lastSuccessfulSuggestionsByUser = mutableMapOf<Long, List<GoalSuggestionUi>>()

        val DEFAULT_SUGGESTIONS = listOf(
            GoalSuggestionUi(id = -1, icon = "🏃", title = "我想缓解腰\n酸背痛"),
            GoalSuggestionUi(id = -2, icon = "🌲", title = "我想看起来\n更挺拔"),
            GoalSuggestionUi(id = -3, icon = "📘", title = "帮我制定\n今日计划")
        )
    }
}

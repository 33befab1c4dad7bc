package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.models.ConnectionPhase
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.chatbot.service.OpeningCardApi
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private companion object {
        const val TAG = "ChatViewModel"
    }

    private var currentContextId: String? = null

    private val openingCardApi = HttpRequest.create(OpeningCardApi::class.java)

    private val _openingSuggestions = MutableStateFlow<List<SuggestionCard>>(emptyList())

    private val _suggestionsLoading = MutableStateFlow(false)

    private val _conversationState = MutableStateFlow(ChatConversationState())

    // ── Opening Card ──────────────────────────────────────────────

    /** Load opening card suggestions from API */
    private fun loadOpeningCard(forceRefresh: Boolean) {
        viewModelScope.launch {
            _suggestionsLoading.value = true
            try {
                // A forced refresh passes the current time so every such request carries a
                // different value; a normal load always sends 0.
                val t = if (forceRefresh) System.currentTimeMillis() else 0L
                val response = openingCardApi.getTodaySuggestions(t)
                if (response.isSuccess && response.data != null) {
                    val items = response.data
                        .filter { it.content.isNotBlank() }
                        .take(3)
                        .map { item ->
                            SuggestionCard(
                                content = item.content,
                                icon = item.icon,
                            )
                        }
                    _openingSuggestions.value = items
                } else if (!forceRefresh) {
                    _openingSuggestions.value = emptyList()
                } else {
                    ToastUtils.showShort(R.string.goal_plan_suggestion_load_failed)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "Failed to load opening cards: ${e.message}", e)
                if (!forceRefresh) {
                    _openingSuggestions.value = emptyList()
                } else {
                    ToastUtils.showShort(R.string.goal_plan_suggestion_load_failed)
                }
            }
            // Reached after both the success and the caught-exception paths, so the loading flag
            // is cleared either way.
            _suggestionsLoading.value = false
            updateDisplayState()
        }
    }

    /**
     * Leave chat page - keep main WS connection, but detach chatbot.
     */
    fun leaveChatPage() {
        LogUtil.i(TAG, "leaveChatPage: detach chatbot, re-enable pending buffer")

        // Any pending review-card tracking is flushed with no follow-up before the session end is
        // recorded.
        flushReviewCardTrack(hasFollowUp = false)

        // Track session end
        val totalUserRounds = _conversationState.value.messages.count {
            it.role == MessageRole.User &&
                it.type == MessageType.UserText &&
                it.visibility
        }
        ChatTrackingHelper.trackChatSessionEnd(totalUserRounds)

        // Re-enable buffering before detaching
        getWsClient().enablePendingChatboxBuffer()

        // Detach chatbot
        viewModelScope.launch {
            // The detach runs in a coroutine, so this method returns before it completes.
            getWsClient().detach("chatbot")
        }
    }

    // ── ChatboxEvent Observer ───────────────────────────────────────────

    /** Logs WS connection state changes and resyncs history after a reconnect */
    private fun observeReconnect() {
        // Local to this collector, so the first Connected is the initial connect and only later
        // ones resync history.
        var hasConnectedBefore = false
        getWsClient().getConnectionState()
            .onEach { state ->
                LogUtil.i(TAG, "WS state: phase=${state.phase}, reason=${state.reason}, retryCount=${state.retryCount}, contextId=${currentContextId}")
                if (state.phase == ConnectionPhase.Connected) {
                    if (hasConnectedBefore) {
                        // Reconnected: resync history
                        LogUtil.i(TAG, "WS reconnected, resume-fetch history (contextId=$currentContextId)")
                        onResumeFromBackground()
                    }
                    hasConnectedBefore = true
                }
            }
            .catch { e -> LogUtil.e(TAG, "observeReconnect error", e) }
            .launchIn(viewModelScope)
    }

    /**
     * Observe chatbox-scoped events from agentWsClient and forward to handleChatboxEvent.
     *
     * Each event is wrapped in try-catch to prevent a single bad event from killing the flow.
     */
    private fun observeChatboxEvents() {
        getWsClient().getChatboxEvents()
            .onEach { event ->
                LogUtil.d(TAG, "ChatboxEvent received: ${event::class.simpleName}")
                try {
                    // A failing event is logged and skipped, so the collection keeps running.
                    handleChatboxEvent(event)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Error handling ChatboxEvent: ${event::class.simpleName}", e)
                }
            }
            .catch { e -> LogUtil.e(TAG, "observeChatboxEvents error", e) }
            .launchIn(viewModelScope)

        // Also drain any pending buffered messages
        drainPendingMessages()
    }

    /**
     * Drain and process pending messages buffered by agentWsClient.
     */
    private fun drainPendingMessages() {
        val pending = getWsClient().drainPendingChatboxMessages()
        // With nothing buffered, the display state is not refreshed.
        if (pending.isEmpty()) return

        LogUtil.i(TAG, "drainPendingMessages: processing ${pending.size} buffered events")

        for (event in pending) {
            try {
                handleChatboxEvent(event)
            } catch (e: Exception) {
                LogUtil.e(TAG, "Error handling pending event: ${event::class.simpleName}", e)
            }
        }

        // One display refresh for the whole batch, not one per event.
        updateDisplayState()
    }

}

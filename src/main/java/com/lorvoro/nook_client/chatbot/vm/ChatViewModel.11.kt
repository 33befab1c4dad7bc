package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.RoundTagAction
import com.lorvoro.nook_client.chatbot.model.TaskAddedInfo
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "ChatViewModel"

    private val _conversationState = MutableStateFlow(ChatConversationState())
    private val _taskAddedInfo = MutableStateFlow<TaskAddedInfo?>(null)
    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())
    private val _selectedGuideActionId = MutableStateFlow<String?>(null)
    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())

    private var finalizedAssistantId: String? = null

    private var currentContextId: String? = null
    private var currentUserMessageId: String? = null
    private var isGenerationStopped = false
    private var isStreamFinalized = false

    private var lastPlanType: String? = null

    private var pendingSendAction: (() -> Unit)? = null

    fun onRoundTagClicked(action: RoundTagAction, label: String, messageId: String) {
        Log.d(TAG, "onRoundTagClicked: action=$action, label=$label, messageId=$messageId")

        when (action) {
            RoundTagAction.ReplanTask -> {
                val pid = findPhaseIdForRoundTag(messageId)
                val timelineMsgId = findTimelineMessageIdForRoundTag(messageId)
                if (!pid.isNullOrBlank()) {
                    // The replan request is launched only when a phase id is found, but the user
                    // message, socket send and typing indicator below still go ahead without one.
                    viewModelScope.launch { replanTaskRequest(pid) }
                }
                // Before the replan prompt is appended, round tag cards are removed and thinking
                // cards are expanded, so an earlier round can no longer be accepted or replanned.
                _conversationState.update { state ->
                    val updated = state.messages.mapNotNull { msg ->
                        when (msg.type) {
                            MessageType.AssistantThinkingCard -> msg.copy(
                                thinkingCard = msg.thinkingCard?.copy(
                                    expandState = "Expanded"
                                )
                            )
                            MessageType.AssistantRoundTagCard -> null
                            else -> msg
                        }
                    }
                    state.copy(messages = updated)
                }

                // These flags are reset so the coming reply is handled as a new, unfinished stream
                // rather than one that was already stopped or finalized.
                isGenerationStopped = false
                isStreamFinalized = false
                finalizedAssistantId = null
                val msgId = nextMessageId()
                currentUserMessageId = msgId

                val userMsg = ChatMessage(
                    id = msgId,
                    role = MessageRole.User,
                    type = MessageType.UserText,
                    text = str(R.string.noki_task_planning_replan)
                )

                _conversationState.update { state ->
                    state.copy(messages = state.messages + userMsg)
                }

                val replanContentParts = listOf(ContentPart("text", str(R.string.noki_task_planning_replan)))
                val extra = JsonObject()
                timelineMsgId?.let { extra.addProperty("messageId", it) }

                val selectedGuide = _selectedGuideActionId.value?.let { selectedId ->
                    _guideActions.value.find { it.id == selectedId }
                }
                // A blank mode counts as no mode, so null is sent instead of an empty string.
                val replanMode = selectedGuide?.mode?.takeIf { it.isNotBlank() }

                // The lambda reads currentContextId when it runs, not when it is built. A deferred
                // call therefore sees an id that arrives later. For example, a context id of
                // "a-b-c" yields the user id "b".
                val sendReplan: () -> Unit = {
                    // The user id is the second "-"-separated segment of the context id
                    val userId = currentContextId?.split("-")?.getOrNull(1) ?: ""
                    LogUtil.i(TAG,
                        "│  replanTask: wsClient.sendMessage(msgId=$msgId, userId=$userId, mode=$replanMode)")
                    wsClient.sendMessage(msgId, replanContentParts, userId, replanMode, extra = extra)
                }

                // Without a context id, the send is parked in pendingSendAction and a context id
                // is requested instead of sending now.
                if (currentContextId != null) {
                    sendReplan()
                } else {
                    pendingSendAction = sendReplan
                    wsClient.requestContextId(UserSessionManager.getUserId(app))
                }

                val typingMsg = ChatMessage(
                    role = MessageRole.Assistant,
                    type = MessageType.AssistantTyping,
                    text = "",
                    status = MessageStatus.Sending
                )
                // The typing placeholder is appended only after the send is started or parked, and
                // the composer switches to Generating until the reply arrives.
                _conversationState.update { state ->
                    state.copy(
                        messages = state.messages + typingMsg,
                        lastUserMessageId = typingMsg.id,
                        composerState = ComposerState.Generating
                    )
                }

                saveCurrentSession()
            }
            RoundTagAction.AcceptTask -> {
                LogUtil.d(TAG, "AcceptTask clicked, messageId=$messageId")
                acceptTask(messageId)
            }
        }
    }

    /**
     * The live conversation is searched first, then each history session in order, and the first
     * match wins.
     */
    private fun findPhaseIdForRoundTag(roundTagMessageId: String): String? {
        val currentMessages = _conversationState.value.messages
        searchPhaseIdInMessages(roundTagMessageId, currentMessages)?.let { return it }
        for (session in _historySessions.value) {
            searchPhaseIdInMessages(roundTagMessageId, session.messages)?.let { return it }
        }
        return null
    }

    private fun findTimelineCardForRoundTag(roundTagMessageId: String): TimelineCardData? {
        val currentMessages = _conversationState.value.messages
        searchTimelineCardInMessages(roundTagMessageId, currentMessages)?.let { return it }
        for (session in _historySessions.value) {
            searchTimelineCardInMessages(roundTagMessageId, session.messages)?.let { return it }
        }
        return null
    }

    private fun findTimelineMessageIdForRoundTag(roundTagMessageId: String): String? {
        val currentMessages = _conversationState.value.messages
        searchTimelineMessageIdInMessages(roundTagMessageId, currentMessages)?.let { return it }
        for (session in _historySessions.value) {
            searchTimelineMessageIdInMessages(roundTagMessageId, session.messages)?.let { return it }
        }
        return null
    }

    private fun acceptTask(roundTagMessageId: String) {
        Log.d(TAG, "acceptTask: roundTagMessageId=$roundTagMessageId")
        val tc = findTimelineCardForRoundTag(roundTagMessageId)
        val pid = tc?.phaseId
        Log.d(TAG, "acceptTask: timelineCard=${tc != null}, pid=$pid")
        // Acceptance needs both the preceding timeline card and a non-blank phase id. Otherwise
        // nothing is marked, tracked or sent.
        if (tc == null || pid.isNullOrBlank()) {
            LogUtil.w(TAG, "acceptTask: phaseId is null")
            return
        }
        acceptTaskByPhaseId(tc, pid)
    }

    fun onTimelineAddToPlan(timelineMessageId: String) {
        Log.d(TAG, "onTimelineAddToPlan: timelineMessageId=$timelineMessageId")

        val currentMessages = _conversationState.value.messages
        val historyMessages = _historySessions.value.flatMap { it.messages }
        val allMessages = currentMessages + historyMessages

        // Current messages come before history messages in this list, so a matching id in the live
        // conversation takes precedence.
        val timelineCard = allMessages.find { it.id == timelineMessageId }?.timelineCard
        val pid = timelineCard?.phaseId

        if (timelineCard == null || pid.isNullOrBlank()) {
            LogUtil.w(TAG, "onTimelineAddToPlan: timelineCard or phaseId missing")
            return
        }

        acceptTaskByPhaseId(timelineCard, pid)
    }

    /**
     * Both callers pass a non-blank pid, so only a card with that exact phase id is matched.
     */
    private fun acceptTaskByPhaseId(timelineCard: TimelineCardData, pid: String?) {
        _conversationState.update { state ->
            state.copy(messages = markAcceptByPhaseId(state.messages, pid))
        }

        // History sessions are marked too, because the round tag may belong to a session other
        // than the live one.
        _historySessions.update { sessions ->
            sessions.map { session ->
                session.copy(messages = markAcceptByPhaseId(session.messages, pid))
            }
        }

        // The count covers every task on every day. For example, days holding 2 and 3 tasks give
        // tasksCount 5 and daysCount 2.
        val totalTasks = timelineCard.days.sumOf { it.tasks.size }
        _taskAddedInfo.value = TaskAddedInfo(
            title = timelineCard.title,
            tasksCount = totalTasks,
            daysCount = timelineCard.days.size
        )

        // The plan type falls back to "manual" when none has been recorded.
        ChatTrackingHelper.trackTaskPlanConfirm(lastPlanType ?: "manual")

        viewModelScope.launch {
            sendAcceptTaskByPhaseId(timelineCard, pid)
        }

        // The live session and the updated history are both persisted, so the accepted state
        // survives a restart.
        saveCurrentSession()
        ChatHistoryRepository.saveSessions(app, _historySessions.value)
    }

    // Marks the timeline card with the given phase as accepted and resolves the round tag that follows it
    private fun markAcceptByPhaseId(messages: List<ChatMessage>, targetPhaseId: String?): List<ChatMessage> {
        // Only the first timeline card with this phase is marked, and only a round tag directly
        // after it is resolved.
        val idx = messages.indexOfFirst { it.type == MessageType.AssistantTimelineCard && it.timelineCard?.phaseId == targetPhaseId }
        if (idx < 0) return messages
        return messages.mapIndexed { i, msg ->
            when {
                i == idx && msg.timelineCard != null ->
                    msg.copy(timelineCard = msg.timelineCard.copy(accepted = true))
                i == idx + 1 && msg.type == MessageType.AssistantRoundTagCard && msg.roundTagCard != null ->
                    msg.copy(roundTagCard = msg.roundTagCard.copy(resolved = true))
                else -> msg
            }
        }
    }

    companion object {
        // The timeline card for a round tag is the message directly before it
        private fun searchPhaseIdInMessages(targetId: String?, messages: List<ChatMessage>): String? {
            val idx = messages.indexOfFirst { it.id == targetId }
            // An index of -1 means the id was not found, and 0 means there is no earlier message,
            // so both give null.
            if (idx <= 0) return null
            val prev = messages[idx - 1]
            return if (prev.type == MessageType.AssistantTimelineCard && prev.timelineCard != null)
                prev.timelineCard.phaseId else null
        }

        private fun searchTimelineCardInMessages(targetId: String?, messages: List<ChatMessage>): TimelineCardData? {
            val idx = messages.indexOfFirst { it.id == targetId }
            if (idx <= 0) return null
            val prev = messages[idx - 1]
            return if (prev.type == MessageType.AssistantTimelineCard && prev.timelineCard != null)
                prev.timelineCard else null
        }

        private fun searchTimelineMessageIdInMessages(targetId: String?, messages: List<ChatMessage>): String? {
            val idx = messages.indexOfFirst { it.id == targetId }
            if (idx <= 0) return null
            val prev = messages[idx - 1]
            return if (prev.type == MessageType.AssistantTimelineCard && prev.timelineCard != null)
                prev.id else null
        }
    }
}

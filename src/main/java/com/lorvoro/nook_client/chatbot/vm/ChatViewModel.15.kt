package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ImageData
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.login.session.UserSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _conversationState = MutableStateFlow(ChatConversationState())

    // ── WebSocket & lifecycle state ──
    private var currentContextId: String? = null
    private var currentUserMessageId: String? = null
    private var isGenerationStopped = false
    private var isStreamFinalized = false
    private var finalizedAssistantId: String? = null
    private var pendingSendAction: (() -> Unit)? = null
    private var isInThinkingFlow = false

    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())

    private val _selectedGuideActionId = MutableStateFlow<String?>(null)

    /**
     * Stop the currently running generation.
     */
    fun onStopGenerating() {
        // Makes stop idempotent: a second tap returns early. The flag is cleared again only when a
        // new turn starts (regenerate or next phase).
        if (isGenerationStopped) {
            LogUtil.i("ChatViewModel", "onStopGenerating: ignored (already stopped), currentUserMessageId=$currentUserMessageId")
            return
        }
        val state = _conversationState.value
        val lastAssistant = state.messages.lastOrNull {
            it.role == MessageRole.Assistant
        }
        LogUtil.i("ChatViewModel", "onStopGenerating: userTriggered=true, currentUserMessageId=$currentUserMessageId, generatingMessageId=${state.generatingMessageId}, composerState=${state.composerState}, contextId=$currentContextId, inThinkingFlow=$isInThinkingFlow, msgCount=${state.messages.size}, lastAssistantType=${lastAssistant?.type}, lastAssistantStatus=${lastAssistant?.status}, lastAssistantTextLen=${lastAssistant?.text?.length ?: 0}")

        // Set before the stop request and the buffer flush below, so a repeat call during this
        // sequence is ignored.
        isGenerationStopped = true
        isInThinkingFlow = false

        // 1. Send stop message to backend
        getWsClient().stopDialogue(currentUserMessageId ?: "")

        // 2. Flush pending typewriter buffers
        stopTypewriter()

        // 3. Mark any in-progress timeline card as stopped
        markTimelineCardStopped()

        // 4. Finalize messages that are still typing
        finalizeTypingMessages()

        // ── DIAGNOSTIC DUMP: state after finalizeTypingMessages ──
        val postFinalizeState = _conversationState.value
        LogUtil.i("ChatViewModel", "onStopGenerating POST finalize: msgCount=${postFinalizeState.messages.size}")
        postFinalizeState.messages.forEachIndexed { i, msg ->
            LogUtil.i("ChatViewModel", "  [$i] role=${msg.role}, type=${msg.type}, status=${msg.status}, text=\"${msg.text.take(30)}\"")
        }

        // 5. Find last user message index, scan only this conversation turn
        val afterStop = _conversationState.value
        // Only messages after the last user message count as this turn. With no user message at
        // all, the whole list is scanned.
        val lastUserIdx = afterStop.messages.indexOfLast {
            it.role == MessageRole.User
        }
        val currentTurnMsgs = if (lastUserIdx >= 0) afterStop.messages.subList(lastUserIdx + 1, afterStop.messages.size) else afterStop.messages

        val lastCurrentTurnAssistant = currentTurnMsgs.lastOrNull {
            it.role == MessageRole.Assistant &&
            (it.type == MessageType.AssistantText || it.type == MessageType.AssistantThinkingCard)
        }

        // A Stop thinking card whose timeline is not yet complete already shows the stop, so no
        // extra tip is added for it.
        val hasPendingStopCard = currentTurnMsgs.any {
            it.type == MessageType.AssistantThinkingCard &&
            it.thinkingCard?.systemCallCmd == "Stop" &&
            !it.thinkingCard!!.isTimelineComplete
        }

        // 6. Mark the sent reply as failed, or add a stopped tip (skip if pending Stop card exists)
        if (lastCurrentTurnAssistant != null &&
            lastCurrentTurnAssistant.type == MessageType.AssistantText &&
            lastCurrentTurnAssistant.status == MessageStatus.Sent &&
            lastCurrentTurnAssistant.text.isNotEmpty()) {
            _conversationState.update {
                it.copy(messages = it.messages.map { msg ->
                    if (msg.id == lastCurrentTurnAssistant.id)
                        msg.copy(status = MessageStatus.Failed)
                    else msg
                })
            }
        } else if (!hasPendingStopCard) {
            val stoppedMsg = ChatMessage(
                role = MessageRole.System,
                type = MessageType.SystemTip,
                text = str(R.string.chat_assistant_stopped)
            )
            _conversationState.update { it.copy(messages = it.messages + stoppedMsg) }
        }

        // Cleared so that a later regenerate does not send a second stopDialogue for this turn.
        currentUserMessageId = null

        saveCurrentSession()
    }

    /**
     * Regenerate a failed or existing assistant message by re-sending the preceding user message
     * as a new message.
     */
    fun onRegenerateMessage(assistantMessage: ChatMessage) {
        LogUtil.i("ChatViewModel", "┌── onRegenerateMessage: assistantMsgId=${assistantMessage.id}, role=${assistantMessage.role}, type=${assistantMessage.type}")
        val state = _conversationState.value
        // The Generating composer state is set at the end of each send, so this blocks overlapping
        // turns until the stream ends or is stopped.
        if (state.composerState == ComposerState.Generating) {
            LogUtil.w("ChatViewModel", "└── onRegenerateMessage: SKIP (still generating)")
            return
        }

        // ── Clean up UI state ──
        clearDecisionCard()
        clearInfoConfirmButtons()

        val assistantIdx = state.messages.indexOfFirst { it.id == assistantMessage.id }
        if (assistantIdx < 0) { LogUtil.w("ChatViewModel", "└── onRegenerateMessage: SKIP (msg not found)"); return }
        // take(assistantIdx) excludes the clicked message itself. The message is used as its own
        // source only when it is a user message and no earlier user message exists.
        val precedingUser = state.messages.take(assistantIdx).lastOrNull { it.role == MessageRole.User }
            ?: if (assistantMessage.role == MessageRole.User) assistantMessage else null
        if (precedingUser == null) { LogUtil.w("ChatViewModel", "└── onRegenerateMessage: SKIP (no preceding user msg)"); return }
        LogUtil.i("ChatViewModel", "│  onRegenerateMessage: re-sending userText=\"${precedingUser.text.take(30)}\" as new message")

        // ── Force fresh send: stop old trigger, create new message ID ──
        val oldUserMsgId = currentUserMessageId
        // Stops the still-open dialogue before its id is replaced, so replies to the old id are
        // not mixed into the new turn.
        if (!oldUserMsgId.isNullOrEmpty()) {
            LogUtil.i("ChatViewModel", "│  onRegenerateMessage: stopDialogue(prevMsgId=$oldUserMsgId) before re-send")
            getWsClient().stopDialogue(oldUserMsgId)
        }
        // Per-turn flags are reset so the stop guard and finalize state start fresh for the new
        // message id.
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null
        val newMsgId = nextMessageId()
        currentUserMessageId = newMsgId
        val regenMsg = ChatMessage(
            id = newMsgId,
            role = MessageRole.User,
            type = if (precedingUser.attachments.isNotEmpty()) MessageType.UserImageText else MessageType.UserText,
            text = precedingUser.text,
            attachments = precedingUser.attachments,
            status = MessageStatus.Sending
        )
        _conversationState.update { s ->
            s.copy(messages = stripCardsBeforeUserMessage(s.messages) + regenMsg)
        }

        // ── Build content parts and send ──
        val parts = mutableListOf<ContentPart>()
        // Blank text adds no part, so an image-only message sends only image parts. Each image
        // prefers remoteUrl over localPath and is skipped when both are null.
        if (precedingUser.text.isNotBlank()) parts.add(ContentPart(type = "text", content = precedingUser.text))
        precedingUser.attachments.forEach { att -> (att.remoteUrl ?: att.localPath)?.let { uri -> parts.add(ContentPart(type = "image", imageUrl = ImageData(uri))) } }

        val selectedId = _selectedGuideActionId.value
        // Null when nothing is selected, the selected id is no longer listed, or its mode is
        // blank.
        val guideMode = selectedId?.let { id -> _guideActions.value.find { it.id == id }?.mode?.takeIf { it.isNotBlank() } }

        // userId is the second dash-separated segment of the context id, for example "a-42-b"
        // gives "42". It is "" when there is no dash.
        val doSend: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "│  onRegenerateMessage: wsClient.sendMessage(msgId=$newMsgId, parts=${parts.size}, userId=$userId, mode=$guideMode)")
            getWsClient().sendMessage(messageId = newMsgId, contentParts = parts, userId = userId, mode = guideMode)
        }
        // Without a context id the send is held until one is requested. Only one action is held,
        // so a later deferral replaces an earlier one.
        if (currentContextId != null) doSend() else {
            LogUtil.i("ChatViewModel", "│  onRegenerateMessage: contextId is null, requesting contextId before send")
            pendingSendAction = doSend
            getWsClient().requestContextId(UserSessionManager.getUserId(getApp()))
        }

        // ── Add typing placeholder ──
        val typingMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            text = "",
            status = MessageStatus.Sending
        )
        // The user message is marked Sent even when the send is still deferred. The typing
        // placeholder's id becomes generatingMessageId.
        _conversationState.update { s ->
            s.copy(
                messages = s.messages.map { msg ->
                    if (msg.id == regenMsg.id) msg.copy(status = MessageStatus.Sent) else msg
                } + typingMsg,
                generatingMessageId = typingMsg.id,
                composerState = ComposerState.Generating
            )
        }
        updateDisplayState()

        saveCurrentSession()
        LogUtil.i("ChatViewModel", "└── onRegenerateMessage: done")
    }

    /**
     * Trigger the next phase, passing the last phaseId to the server when one is known.
     */
    fun onNextPhase() {
        LogUtil.i("ChatViewModel", "onNextPhase")
        val state = _conversationState.value
        if (state.composerState == ComposerState.Generating) {
            LogUtil.w("ChatViewModel", "onNextPhase: SKIP (still generating)")
            return
        }

        // Read before the new user message is appended.
        val lastPhaseId = getLastPhaseId()
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null
        val nextMsgId = nextMessageId()
        currentUserMessageId = nextMsgId

        // ── Add user placeholder message ──
        val phaseText = str(R.string.chat_open_next_phase)
        val userMsg = ChatMessage(
            id = nextMsgId,
            role = MessageRole.User,
            type = MessageType.UserText,
            text = phaseText
        )
        _conversationState.update { s ->
            s.copy(messages = s.messages + userMsg)
        }

        // ── Send message, with the last phaseId in the business context if present ──
        val contentParts = listOf(ContentPart(type = "text", content = phaseText))
        // When no phase id is known, an empty object is still sent as the business context.
        val wsBusinessContext = JsonObject()
        if (!lastPhaseId.isNullOrBlank()) {
            wsBusinessContext.addProperty("phaseId", lastPhaseId)
        }

        val selectedId = _selectedGuideActionId.value
        val guideMode = selectedId?.let { id -> _guideActions.value.find { it.id == id }?.mode?.takeIf { it.isNotBlank() } }

        val doSend: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "│  onNextPhase: wsClient.sendMessage(msgId=$nextMsgId, userId=$userId, mode=$guideMode, phaseId=$lastPhaseId)")
            getWsClient().sendMessage(messageId = nextMsgId, contentParts = contentParts, userId = userId, mode = guideMode, businessContext = wsBusinessContext)
        }
        if (currentContextId != null) doSend() else {
            pendingSendAction = doSend
            getWsClient().requestContextId(UserSessionManager.getUserId(getApp()))
        }

        // ── Add assistant typing placeholder ──
        val typingMsg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            text = "",
            status = MessageStatus.Sending
        )
        _conversationState.update { s ->
            s.copy(
                messages = s.messages + typingMsg,
                generatingMessageId = typingMsg.id,
                composerState = ComposerState.Generating
            )
        }
        saveCurrentSession()
    }

}

package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonParser
import com.lorvoro.nook_client.baselib.agentsocket.domain.ChatboxEvent
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Turns agent socket events into one ChatConversationState. The message list, generating id and
 * composer state change only through _conversationState.update.
 */
class ChatViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    // 初始化状态
    private val _conversationState = MutableStateFlow(ChatConversationState())
    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())
    private val _selectedGuideActionId = MutableStateFlow<String?>(null)
    private val _welcomePrologue = MutableStateFlow<String?>(null)
    // 分页相关状态
    private var historyNextCursor: Int = 0
    /**
     * Together with historyNextCursor, this is reset on each ContextIdReceived before history is
     * fetched.
     */
    private var isAutoFetchHistory: Boolean = false
    /**
     * Set for the onboarding first send; it is consumed by the next ContextIdReceived.
     */
    private var suppressNextAutoFetchHistory: Boolean = false

    private var currentContextId: String? = null

    // 消息维护：当前用户消息 ID（用于 clientMessageId 替换）
    private var currentUserMessageId: String? = null

    // 等待 contextId 到达后执行的发送动作
    private var pendingSendAction: (() -> Unit)? = null

    // 流式状态
    private var isGenerationStopped: Boolean = false
    /**
     * True between the end or stop of a stream and the next MessageStart.
     */
    private var isStreamFinalized: Boolean = false
    /**
     * This is reset to null at each MessageStart; it is used to find this round's reply after
     * finalize.
     */
    private var finalizedAssistantId: String? = null
    private val streamBuffer = StringBuilder()

    // Thinking 卡片状态
    private var isInThinkingFlow: Boolean = false
    /**
     * Cleared together with isInThinkingFlow and the accumulated text on error.
     */
    private var thinkingCardMessageId: String? = null
    private var thinkingAccumulatedText = StringBuilder()

    // 将聊天事件分发为会话状态更新、流式输出、卡片渲染与错误处理
    private fun handleChatboxEvent(event: ChatboxEvent) {
        // Most branches return early once isGenerationStopped is set. Error, ContextIdReceived,
        // MessageCreated and the log-only events still run.
        when (event) {
            is ChatboxEvent.MessageStart -> {
                // After a user stop, late stream events are dropped so they cannot recreate a
                // bubble or restart output.
                if (isGenerationStopped) return
                // 收到新消息 → 清除决策建议卡（REPLACE 语义）
                clearDecisionCard()
                clearInfoConfirmButtons()
                // 新轮流式开始，重置 finalize 标记
                isStreamFinalized = false
                finalizedAssistantId = null

                // 服务端 AI 消息 ID 已被其他消息占用时不使用
                var serverAiMsgId = event.messageId
                val s0 = _conversationState.value
                LogUtil.i(TAG, "┌── MessageStart: genId=${s0.generatingMessageId}, serverAiId=$serverAiMsgId, msgCount=${s0.messages.size}")
                val genId = s0.generatingMessageId

                if (!serverAiMsgId.isNullOrEmpty()) {
                    // Reusing an id that is already in the list would give two messages the same
                    // id, and later id lookups (indexOfFirst, map) would hit the wrong one.
                    val conflictDetected = s0.messages.any { it.id == serverAiMsgId }
                    if (conflictDetected) {
                        LogUtil.w(TAG, "MessageStart: serverAiId=$serverAiMsgId already used by another message, ignoring")
                        serverAiMsgId = null
                    }
                }

                if (genId == null) {
                    // 创建 typing 占位气泡
                    val newTypingId = serverAiMsgId ?: java.util.UUID.randomUUID().toString()
                    val typingMessage = ChatMessage(
                        id = newTypingId,
                        role = MessageRole.Assistant,
                        type = MessageType.AssistantTyping,
                        text = "",
                        status = MessageStatus.Sending
                    )
                    _conversationState.update { state ->
                        state.copy(
                            messages = state.messages + typingMessage,
                            generatingMessageId = typingMessage.id,
                            composerState = ComposerState.Generating
                        )
                    }
                    LogUtil.d(TAG, "MessageStart: created typing bubble id=${typingMessage.id}")
                } else if (!serverAiMsgId.isNullOrEmpty() && genId != serverAiMsgId) {
                    // 将占位 AI ID 替换为服务端的 messageId
                    val mappedId: String = serverAiMsgId
                    // Renaming the placeholder lets a later MessageReceived with the same server
                    // id replace it in place. If the placeholder is gone, generatingMessageId
                    // still moves to the new id.
                    _conversationState.update { state ->
                        val updated = state.messages.toMutableList()
                        val idx = updated.indexOfFirst { it.id == genId }
                        if (idx >= 0) {
                            val oldMsg = updated[idx]
                            updated[idx] = oldMsg.copy(id = mappedId)
                        }
                        state.copy(messages = updated, generatingMessageId = mappedId)
                    }
                    LogUtil.d(TAG, "MessageStart: mapped AI message id $genId → $mappedId")
                } else {
                    LogUtil.d(TAG, "MessageStart: typing bubble already exists genId=$genId, skipping")
                }
            }
            is ChatboxEvent.MessageDelta -> {
                // The server id is mapped before text is appended, so the typewriter writes into
                // the correctly named message.
                if (isGenerationStopped) return
                // 在 MessageEnd 之前就映射 AI 消息 ID
                tryMapGeneratingMessageId(event.messageId)
                // Stream into buffer and let typewriter consume gradually
                streamBuffer.append(event.content)
                // Text reaches the message through the typewriter, not directly from this event.
                startTypewriterIfNeeded()
            }
            is ChatboxEvent.MessageEnd -> {
                if (isGenerationStopped) return
                // map generating message ID from serverMessageId
                tryMapGeneratingMessageId(event.messageId)

                LogUtil.i(TAG, "├── MessageEnd: PRE msgCount=${_conversationState.value.messages.size}, genId=${_conversationState.value.generatingMessageId}")

                // Remaining buffered text must land in the message before it is finalized;
                // swapping these two steps would finalize a shorter text.
                flushStreamBuffer()
                finalizeTypingMessages()
                // A later MessageReceived checks this flag to update this round's reply in place
                // instead of appending a second one.
                isStreamFinalized = true
                // The round is over, so later MessageCreated events no longer match this user
                // message.
                currentUserMessageId = null
                // 消息持久化：流式结束时保存会话
                saveCurrentSession()
                val postCount = _conversationState.value.messages.size
                val postTypes = _conversationState.value.messages.map { it.type.name }
                LogUtil.i(TAG, "└── MessageEnd: POST msgCount=$postCount, types=$postTypes")
            }
            is ChatboxEvent.MessageStop -> {
                // This logs before the guard, so stops that arrive after a user stop are still
                // recorded.
                LogUtil.i(TAG, "── MessageStop: contextId=${event.contextId}, messageId=${event.messageId}")
                if (isGenerationStopped) return
                // Unlike MessageEnd, there is no flushStreamBuffer call here, so text still in the
                // buffer is not written.
                stopTypewriter()
                markTimelineCardStopped()
                finalizeTypingMessages()
                isStreamFinalized = true
                currentUserMessageId = null
                // 用 messageId 映射本轮最后一条 AI 消息的 ID（该 ID 未被非 AI 消息占用时）
                val stopMessageId = event.messageId
                if (!stopMessageId.isNullOrEmpty()) {
                    _conversationState.update { state ->
                        val updated = state.messages.toMutableList()
                        // This takes the last real Assistant reply, skipping typing bubbles. E.g.
                        // in [u1, a1(text), t(typing)] it picks a1.
                        var idx = updated.indexOfLast {
                            it.role == MessageRole.Assistant && it.type != MessageType.AssistantTyping
                        }
                        val messageIdUsedByUser = updated.any {
                            it.id == stopMessageId && it.role != MessageRole.Assistant
                        }
                        // The rename is skipped when the id already belongs to a non-Assistant
                        // message, so user message ids stay distinct.
                        if (idx >= 0 && updated[idx].id != stopMessageId && !messageIdUsedByUser) {
                            updated[idx] = updated[idx].copy(id = stopMessageId)
                            LogUtil.d(TAG, "MessageStop: mapped AI message id → $stopMessageId")
                        }
                        state.copy(messages = updated)
                    }
                }
                // 消息持久化：流式停止时保存会话
                saveCurrentSession()
            }
            is ChatboxEvent.MessageReceived -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "┌── MessageReceived: textLen=${event.text.length}, hasMetadata=${event.metadata != null}, metadataSize=${event.metadata?.size()}, msgType=${event.msgType}, visibility=${event.visibility}, eventMessageId=${event.messageId}")
                val s0 = _conversationState.value
                LogUtil.i(TAG, "│  PRE: msgCount=${s0.messages.size}, genId=${s0.generatingMessageId}, isStreamFinalized=$isStreamFinalized")

                // 此消息可能只有卡片 metadata，无正文（metadata-only 消息）。
                // receivedMsgId 用作 AI 消息 ID；不可用时生成本地 UUID 作为 fallback。
                val receivedMsgId = event.messageId
                if (event.text.isNotEmpty()) {
                    _conversationState.update { state ->
                        val currentGenId = state.generatingMessageId
                        LogUtil.d(TAG, "MessageReceived UPDATE: genId=$currentGenId, isStreamFinalized=$isStreamFinalized, text=\"${event.text.take(30)}\", serverMsgId=$receivedMsgId")
                        // 先按 serverMsgId 匹配已有的 AI 消息并原地替换
                        val matchedBySrvIdx = if (!receivedMsgId.isNullOrEmpty())
                            // Only Assistant messages match, so a user message holding the same id
                            // is never overwritten.
                            state.messages.indexOfFirst { it.id == receivedMsgId && it.role == MessageRole.Assistant }
                        else -1
                        if (matchedBySrvIdx >= 0) {
                            val updatedMsg = state.messages[matchedBySrvIdx].copy(
                                text = event.text,
                                type = MessageType.AssistantText,
                                status = MessageStatus.Sent,
                                visibility = event.visibility
                            )
                            val updated = state.messages.toMutableList()
                            updated[matchedBySrvIdx] = updatedMsg
                            LogUtil.d(TAG, "MessageReceived: matched by serverMsgId=$receivedMsgId, replaced in place (idx=$matchedBySrvIdx)")
                            state.copy(
                                messages = updated,
                                generatingMessageId = null,
                                composerState = ComposerState.Idle
                            )
                        } else {
                            // receivedMsgId 已绑定给其他消息时改用本地 UUID
                            val safeId = if (!receivedMsgId.isNullOrEmpty()) {
                                // The bubble being replaced is excluded, because it may already
                                // carry this id from an earlier mapping and should not force a
                                // UUID.
                                val idUsedByOther = state.messages.any {
                                    it.id == receivedMsgId && it.id != currentGenId
                                }
                                if (idUsedByOther) {
                                    LogUtil.w(TAG, "MessageReceived: receivedMsgId=$receivedMsgId already used by another message, fallback to local UUID")
                                    null
                                } else receivedMsgId
                            } else receivedMsgId
                            if (currentGenId != null) {
                                val fullMsg = ChatMessage(
                                    id = safeId ?: java.util.UUID.randomUUID().toString(),
                                    role = MessageRole.Assistant,
                                    type = MessageType.AssistantText,
                                    text = event.text,
                                    status = MessageStatus.Sent,
                                    visibility = event.visibility
                                )
                                // map keeps the bubble's position in the list, and only the
                                // message whose id equals currentGenId is swapped.
                                val updated = state.messages.map { if (it.id == currentGenId) fullMsg else it }
                                LogUtil.d(TAG, "MessageReceived: replaced typing bubble genId=$currentGenId → fullMsg.id=${fullMsg.id}, newMsgCount=${updated.size}")
                                state.copy(
                                    messages = updated,
                                    generatingMessageId = null,
                                    composerState = ComposerState.Idle
                                )
                            } else if (isStreamFinalized) {
                                // 流已 finalize 后收到正式文本，
                                // 原地更新本轮的 AssistantText，不追加新条目。
                                val statsIdx = if (finalizedAssistantId != null) {
                                    state.messages.indexOfFirst { it.id == finalizedAssistantId }
                                } else -1
                                if (statsIdx >= 0) {
                                    // With no usable server id, the existing id is kept.
                                    val mappedId = safeId ?: state.messages[statsIdx].id
                                    val updated = state.messages[statsIdx].copy(
                                        id = mappedId,
                                        text = event.text,
                                        visibility = event.visibility
                                    )
                                    val list = state.messages.toMutableList()
                                    list[statsIdx] = updated
                                    LogUtil.d(TAG, "MessageReceived: stream finalized, replaced current round AssistantText id=${updated.id}")
                                    state.copy(
                                        messages = list,
                                        generatingMessageId = null,
                                        composerState = ComposerState.Idle
                                    )
                                } else {
                                    // 本轮没有 AssistantText，追加新消息
                                    val newMsg = ChatMessage(
                                        id = safeId ?: java.util.UUID.randomUUID().toString(),
                                        role = MessageRole.Assistant,
                                        type = MessageType.AssistantText,
                                        text = event.text,
                                        status = MessageStatus.Sent,
                                        visibility = event.visibility
                                    )
                                    LogUtil.d(TAG, "MessageReceived: stream finalized, no current round AssistantText, appending new id=${newMsg.id}")
                                    state.copy(
                                        messages = state.messages + newMsg,
                                        generatingMessageId = null,
                                        composerState = ComposerState.Idle
                                    )
                                }
                            } else {
                                // 无 genId 且未 finalize：仅在 composer 空闲时追加为新消息
                                if (state.composerState == ComposerState.Idle) {
                                    val fullMsg = ChatMessage(
                                        id = safeId ?: java.util.UUID.randomUUID().toString(),
                                        role = MessageRole.Assistant,
                                        type = MessageType.AssistantText,
                                        text = event.text,
                                        status = MessageStatus.Sent,
                                        visibility = event.visibility
                                    )
                                    LogUtil.i(TAG, "MessageReceived: no typing bubble, appending as new message id=${fullMsg.id}")
                                    state.copy(
                                        messages = state.messages + fullMsg,
                                        generatingMessageId = null
                                    )
                                } else {
                                    // 非空闲状态：只重置 composer
                                    LogUtil.d(TAG, "MessageReceived: genId is NULL but composerState=${state.composerState}, finalizing")
                                    state.copy(
                                        generatingMessageId = null,
                                        composerState = ComposerState.Idle
                                    )
                                }
                            }
                        }
                    }
                    val s1 = _conversationState.value
                    LogUtil.i(TAG, "└── MessageReceived POST: msgCount=${s1.messages.size}, types=${s1.messages.map { it.type.name }}")
                } else {
                    // 无正文（可能仅有卡片 metadata）：不生成文本气泡，
                    // 移除 typing 占位（或本轮已 finalize 的 AssistantText）并释放 genId
                    LogUtil.w(TAG, "MessageReceived: event.text is EMPTY (card-only message), eventMessageId=$receivedMsgId")
                    // This is read outside update, so the filter below uses this snapshot of the
                    // generating id.
                    val currentGenId = _conversationState.value.generatingMessageId
                    _conversationState.update { state ->
                        val updatedMsgs = if (currentGenId != null) {
                            state.messages.filter { it.id != currentGenId }
                        } else if (isStreamFinalized && finalizedAssistantId != null) {
                            state.messages.filter { it.id != finalizedAssistantId }
                        } else {
                            state.messages
                        }
                        // Draft text the user has typed keeps the composer in Editing rather than
                        // Idle.
                        state.copy(
                            messages = updatedMsgs,
                            generatingMessageId = null,
                            composerState = if (state.composerText.isNotBlank()) ComposerState.Editing else ComposerState.Idle
                        )
                    }
                }

                // 处理 metadata 卡片渲染
                val metadata = event.metadata
                // Metadata is handled whether or not the message had text, so card-only messages
                // still render cards.
                if (metadata != null && metadata.size() > 0) {
                    LogUtil.i(TAG, "MessageReceived: processing metadata, keys=${metadata.keySet()}, serverMsgId=${event.messageId}")
                    handleCardMetadata(metadata, event.messageId)
                } else {
                    LogUtil.d(TAG, "MessageReceived: no metadata")
                }

                // Any received message ends the current user turn, whether or not it had text.
                currentUserMessageId = null
                // 消息持久化：完整消息收到后保存会话
                saveCurrentSession()
            }
            is ChatboxEvent.Error -> {
                // 用户已手动停止生成时，忽略错误处理
                LogUtil.e(TAG, "┌── AI Error: ${event.errorMessage}, isGenerationStopped=$isGenerationStopped")
                val s0 = _conversationState.value
                // The error is logged first, and then ignored once the user has stopped
                // generation.
                if (isGenerationStopped) {
                    LogUtil.i(TAG, "└── AI Error: skipped (user already stopped)")
                    return
                }
                LogUtil.e(TAG, "│  msgCount=${s0.messages.size}, genId=${s0.generatingMessageId}")
                // stop typewriter so it doesn't write to replaced message
                stopTypewriter()
                stopThinkingTypewriter()
                // Stuck placeholders become Failed so the UI leaves its loading states. An empty
                // typing bubble shows the error text, and an unfinished timeline card turns into
                // empty failed text.
                _conversationState.update { state ->
                    val updated = state.messages.map { msg ->
                        when {
                            msg.type == MessageType.AssistantTyping -> msg.copy(
                                type = MessageType.AssistantText,
                                text = msg.text.ifEmpty { event.errorMessage },
                                status = MessageStatus.Failed
                            )
                            // placeholder timeline card should degrade to failed text
                            msg.type == MessageType.AssistantTimelineCard && msg.timelineCard != null
                                    && (msg.status == MessageStatus.Sending || msg.timelineCard?.days?.isEmpty() == true) -> msg.copy(
                                type = MessageType.AssistantText,
                                text = "",
                                status = MessageStatus.Failed,
                                timelineCard = null
                            )
                            // ThinkingCard stuck in non-End state → mark as ended so UI exits "thinking"
                            msg.type == MessageType.AssistantThinkingCard
                                    && msg.thinkingCard != null
                                    && msg.thinkingCard.status != ThinkingCardStatus.End -> msg.copy(
                                thinkingCard = msg.thinkingCard.copy(
                                    status = ThinkingCardStatus.End,
                                    statusMessage = "Error"
                                ),
                                status = MessageStatus.Failed
                            )
                            // 也处理在 thinkingCard.status=End 但 timeline 未完成的情况
                            msg.type == MessageType.AssistantThinkingCard
                                    && msg.thinkingCard != null
                                    && msg.thinkingCard.status == ThinkingCardStatus.End
                                    && msg.thinkingCard.isTimelineComplete == false -> msg.copy(
                                thinkingCard = msg.thinkingCard.copy(
                                    statusMessage = "Error"
                                ),
                                status = MessageStatus.Failed
                            )
                            else -> msg
                        }
                    }
                    // Clearing generatingMessageId and leaving Generating lets the user send
                    // again.
                    state.copy(messages = updated, generatingMessageId = null,
                        composerState = if (state.composerText.isNotBlank()) ComposerState.Editing else ComposerState.Idle)
                }
                // reset thinking flow state on AI error
                isInThinkingFlow = false
                // The thinking flow is reset so the next round starts with no card id and empty
                // accumulated text.
                thinkingCardMessageId = null
                thinkingAccumulatedText.clear()
                currentUserMessageId = null
                // Any skeleton watchdog still running is cancelled, since the round ended in
                // error.
                cancelSkeletonWatchdog()
                // persist error state
                saveCurrentSession()
                val s1 = _conversationState.value
                LogUtil.e(TAG, "└── AI Error handled, msgCount=${s1.messages.size}")
                // 非用户暂停导致的中断：上传日志
                if (!isGenerationStopped) {
                    LogUtil.e(TAG, "Chat stopped by error (not user pause), uploading log. error=${event.errorMessage}")
                    LogUtil.uploadLogFile()
                }
            }
            is ChatboxEvent.ContextIdReceived -> {
                LogUtil.i(TAG, "┌── ContextIdReceived: ${event.contextId}")
                currentContextId = event.contextId

                // 执行此前缓存的待发送动作
                pendingSendAction?.let {
                    pendingSendAction = null
                    it.invoke()
                }

                // onboarding 首次发送时跳过一次自动拉取历史
                if (suppressNextAutoFetchHistory) {
                    suppressNextAutoFetchHistory = false
                    LogUtil.i(TAG, "│  ContextIdReceived: skip auto-fetch history (onboarding first send)")
                    return
                }

                // 重置分页状态并自动拉取历史
                historyNextCursor = 0
                isAutoFetchHistory = true
                fetchServerHistory()
            }
            is ChatboxEvent.Init -> {
                LogUtil.i(TAG, "── Init: messageId=${event.messageId}, contextId=${event.contextId}, clientMessageId=${event.clientMessageId}")
            }
            is ChatboxEvent.Debug -> {
                LogUtil.d(TAG, "── Debug event received")
            }
            is ChatboxEvent.WelcomeMessage -> {
                LogUtil.i(TAG, "── WelcomeMessage: \"${event.prologue.take(50)}\"")
                // 非空白的开场白保存为状态
                if (event.prologue.isNotBlank()) {
                    _welcomePrologue.value = event.prologue
                }
            }
            is ChatboxEvent.HistoryList -> {
                // WebSocket HISTORY_LIST 路径不使用，分页统一走 HTTP（fetchServerHistory）。
                LogUtil.i(TAG, "── HistoryList received via WebSocket (ignored, using HTTP)")
            }
            is ChatboxEvent.CardMessage -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "── CardMessage received (${event.cardData.length} chars, messageId=${event.messageId}): ${event.cardData.take(200)}")
                try {
                    // Any failure, including cardData that is not a JSON object or a non-numeric
                    // cardType, is caught below, and the event is dropped after logging.
                    val cardJson = com.google.gson.JsonParser.parseString(event.cardData).asJsonObject
                    // cardData 格式为 { "cardType": N, "data": {...} }
                    if (cardJson.has("cardType")) {
                        val cardType = cardJson.get("cardType")?.asInt
                        // This is null when "data" is absent, and it is passed on as is.
                        val dataObj = cardJson.getAsJsonObject("data")
                        LogUtil.i(TAG, "CardMessage: cardType=$cardType")

                        if (cardType == 6) {
                            refreshSuggestionListCard(dataObj)
                        } else if (cardType == 7) {
                            refreshTaskRecommendCard(dataObj)
                        } else {
                            // 其他 cardType 走 metadata 渲染路径
                            handleCardMetadata(cardJson, event.messageId)
                        }
                    } else {
                        LogUtil.w(TAG, "CardMessage: missing cardType field, keys=${cardJson.keySet()}")
                    }
                } catch (e: Exception) {
                    LogUtil.e(TAG, "CardMessage parse FAILED: ${e.message}", e)
                }
            }
            is ChatboxEvent.Status -> { LogUtil.i(TAG, "── Status: stage=${event.stage}, message=${event.message}") }
            is ChatboxEvent.ToolStart -> { LogUtil.i(TAG, "── ToolStart: name=${event.name}, callId=${event.callId}") }
            is ChatboxEvent.ToolDone -> { LogUtil.i(TAG, "── ToolDone: name=${event.name}, callId=${event.callId}, error=${event.error}") }
            is ChatboxEvent.Dispatch -> {
                // Dispatch 阶段追踪决策建议：只上报非来自 entry 已上报的渠道
                LogUtil.i(TAG, "── Dispatch: agent=${event.agent}, mode=${event.mode}")
                if (event.agent == "suggestion") {
                    // With no selected guide action this is null, which differs from the label, so
                    // the trigger is tracked.
                    val guideLabel = _selectedGuideActionId.value?.let { actionId ->
                        _guideActions.value.find { it.id == actionId }?.label
                    }
                    if (guideLabel != "决策建议") {
                        LogUtil.i(TAG, "decision_feature_trigger: source=user_input (dispatch agent=suggestion, selectedGuideType=$guideLabel)")
                        ChatTrackingHelper.trackDecisionFeatureTrigger("user_input")
                    } else {
                        LogUtil.i(TAG, "decision_feature_trigger: skip user_input (selectedGuideType=决策建议, entry_sug already reported)")
                    }
                }
            }
            // ---------- Thinking 卡片事件（Plan mode）----------
            is ChatboxEvent.ThinkingStart -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "── ThinkingStart (legacy, ignored)")
            }
            is ChatboxEvent.ThinkingDelta -> {
                if (isGenerationStopped) return
                handleThinkingDelta(event.content)
            }
            is ChatboxEvent.ThinkingEnd -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "── ThinkingEnd (skeleton trigger moved to RunLoopStart)")
                // 保留标志位，但不触发 skeleton。
                // skeleton 的触发由 runloop_start(agent="task.generate_plan") 负责。
                isInThinkingFlow = false
            }
            is ChatboxEvent.RunLoopStart -> {
                if (isGenerationStopped) return
                LogUtil.i(TAG, "── RunLoopStart: agent=${event.agent}, iteration=${event.iteration}")
                // Only iteration 0 of this agent starts the skeleton, so later loop iterations do
                // not trigger it again.
                if (event.agent == "task.generate_plan" && event.iteration == 0) {
                    handleThinkingEnd()
                }
            }
            is ChatboxEvent.AgentCall -> {
                // 忽略
            }
            // ---------- clientMessageId ↔ serverMessageId 映射 ----------
            is ChatboxEvent.MessageCreated -> {
                LogUtil.i(TAG, "── MessageCreated: messageId=${event.messageId}, clientMessageId=${event.clientMessageId}, currentUserMessageId=$currentUserMessageId")
                // Kotlin == treats two nulls as equal, so a null clientMessageId matches whenever
                // no user message is pending.
                if (event.clientMessageId == currentUserMessageId) {
                    // 临时 ID → 服务端 ID 替换
                    currentUserMessageId = event.messageId
                    // update may run its lambda more than once, but this flag is only ever set to
                    // true, so it is safe to read after the call.
                    var userMessageUpdated = false
                    _conversationState.update { state ->
                        val updated = state.messages.toMutableList()
                        val idx = updated.indexOfLast { it.role == MessageRole.User && it.id == event.clientMessageId }
                        // If no user message carries the client id, the last user message is
                        // renamed instead, e.g. [u-tmp2, a1, u-tmp1] with an unknown id renames
                        // u-tmp1.
                        val found = if (idx >= 0) idx else updated.indexOfLast { it.role == MessageRole.User }
                        if (found >= 0) {
                            updated[found] = updated[found].copy(
                                id = event.messageId,
                                status = MessageStatus.Sent
                            )
                            userMessageUpdated = true
                        }
                        state.copy(messages = updated)
                    }
                    if (userMessageUpdated) {
                        saveCurrentSession()
                        LogUtil.i(TAG, "── MessageCreated: updated user message id to ${event.messageId} (persisted)")
                    }
                }
            }
        }
    }
}

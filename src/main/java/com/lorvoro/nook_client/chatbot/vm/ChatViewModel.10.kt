package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.AgentWebSocketClient
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.login.session.UserSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    private lateinit var _conversationState: MutableStateFlow<ChatConversationState>
    private lateinit var _historySessions: MutableStateFlow<List<ChatSession>>
    private lateinit var _guideActions: MutableStateFlow<List<GuideAction>>
    private lateinit var _selectedGuideActionId: MutableStateFlow<String?>
    private lateinit var _expandedThinkingCards: MutableStateFlow<Set<String>>

    private var currentUserMessageId: String? = null
    private var currentCardMessageId: String? = null
    private var isStreamFinalized = false
    private var currentContextId: String? = null
    private var pendingSendAction: (() -> Unit)? = null
    private var isGenerationStopped = false  // 用户是否已手动停止生成
    private var finalizedAssistantId: String? = null  // 最终保留的助手消息 ID

    /**
     * Consumes the reserved server card id once, then replaces the newest in-flight placeholder of
     * the given type in place, so the card keeps its position in the list.
     */
    private fun insertOrReplaceCardMessage(msg: ChatMessage, placeholderType: MessageType) {
        stopTypewriter()
        val finalMsg = msg
        val reservedId = currentCardMessageId
        // Cleared before the update so the reserved id is applied to at most one card, even when
        // it ends up unused because of a conflict.
        currentCardMessageId = null

        _conversationState.update { current ->
            // 查找需要替换的 placeholder
            val placeholderIdx = current.messages.indexOfLast {
                it.type == placeholderType && it.status == MessageStatus.Sending
            }

            // 冲突检测：serverCardId 是否已被其他消息占用
            val serverCardIdConflict = !reservedId.isNullOrEmpty() && current.messages.withIndex().any { (index, message) ->
                index != placeholderIdx && message.id == reservedId
            }
            // The placeholder's own index is excluded, so a placeholder that already carries the
            // reserved id is not counted as a conflict; any other holder keeps the local id to
            // avoid duplicate message ids.
            val cardMsg = if (!reservedId.isNullOrEmpty() && !serverCardIdConflict) {
                // 优先使用服务端下发的卡片 ID（reservedId）
                finalMsg.copy(id = reservedId)
            } else {
                if (serverCardIdConflict) {
                    LogUtil.w(TAG, "insertOrReplaceCardMessage: serverCardId=$reservedId already used, keep local id=${finalMsg.id}")
                }
                finalMsg
            }

            val newMessages = if (placeholderIdx >= 0) {
                // 就地替换 placeholder → 正式卡片，保持原位
                val mutable = current.messages.toMutableList()
                mutable[placeholderIdx] = cardMsg
                mutable
            } else {
                // 没有找到 placeholder → fallback
                val fallbackIdx = if (placeholderType == MessageType.AssistantTimelineCard) {
                    // Timeline 卡片插到最后一个 thinking 卡片之后
                    val thinkingIdx = current.messages.indexOfLast { it.type == MessageType.AssistantThinkingCard }
                    // With a thinking card at index 2 of five messages, the timeline card goes to
                    // index 3; -1 means append at the end.
                    if (thinkingIdx >= 0) thinkingIdx + 1 else -1
                } else -1
                if (fallbackIdx >= 0) {
                    val mutable = current.messages.toMutableList()
                    mutable.add(fallbackIdx, cardMsg)
                    mutable
                } else {
                    current.messages + cardMsg
                }
            }

            // 清理：移除空的生成中消息，并把打字占位转为普通文本
            var cleaned = if (current.generatingMessageId != null) {
                // An empty generating message is dropped; a typing message that has text is kept
                // as sent plain text. The composer is then set back to Idle.
                newMessages.filter { !(it.id == current.generatingMessageId && it.text.isEmpty()) }
                    .map { if (it.id == current.generatingMessageId && it.type == MessageType.AssistantTyping) it.copy(type = MessageType.AssistantText, status = MessageStatus.Sent) else it }
            } else {
                newMessages
            }

            current.copy(
                messages = cleaned,
                generatingMessageId = null,
                composerState = ComposerState.Idle
            )
        }
    }

    private fun appendCardMessage(msg: ChatMessage) {
        val finalMsg = msg
        val reservedId = currentCardMessageId
        currentCardMessageId = null
        LogUtil.i(TAG, "appendCardMessage: originalId=${msg.id}, currentCardMessageId=$reservedId, type=${msg.type}")
        clearDecisionCard()
        clearInfoConfirmButtons()

        _conversationState.update { current ->
            val serverCardIdConflict = !reservedId.isNullOrEmpty() && current.messages.any { it.id == reservedId }
            val effective = if (!reservedId.isNullOrEmpty() && !serverCardIdConflict) {
                finalMsg.copy(id = reservedId)
            } else {
                if (serverCardIdConflict) LogUtil.w(TAG, "appendCardMessage: serverCardId=$reservedId already used, keep local id=${finalMsg.id}")
                finalMsg
            }
            current.copy(
                messages = current.messages + effective
            )
        }
    }

    private fun appendRoundTagIfNeeded() {
        _conversationState.update { current ->
            current.copy(
                messages = ensureRoundTagAfterTimeline(current.messages)
            )
        }
    }

    fun insertReviewCardMessage(data: ReviewCardData) {
        val exists = _conversationState.value.messages.any {
            it.type == MessageType.AssistantReviewCard
        }
        // At most one review card per conversation; later calls are ignored.
        if (exists) return

        val msg = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantReviewCard,
            status = MessageStatus.Sent,
            reviewCard = data
        )
        insertOrReplaceCardMessage(msg, MessageType.AssistantReviewCard)
    }

    /**
     * 切换思考卡片展开/收起状态。
     */
    fun onToggleThinkingCardExpand(messageId: String) {
        _expandedThinkingCards.update { current ->
            if (messageId in current) current - messageId
            else current + messageId
        }
    }

    /**
     * 重置思考卡片展开状态。
     */
    fun resetThinkingCardExpandState() {
        _expandedThinkingCards.value = emptySet()
    }

    /**
     * 用户点击 Timeline 卡片上的「重新规划任务」按钮。
     * 在当前对话中向 AI 发起重新规划请求。
     *
     * @param timelineMessageId 被点击的 Timeline 消息的卡片 ID
     */
    fun onTimelineReplan(timelineMessageId: String) {
        Log.d(TAG, "onTimelineReplan: timelineMessageId=$timelineMessageId")

        // 在当前消息或历史会话中找到被点击的 Timeline 消息
        val allMessages = _conversationState.value.messages + _historySessions.value.flatMap { it.messages }
        val targetTimeline = allMessages.find { it.id == timelineMessageId }

        // 获取 planId 传给 AI，用于确定重新规划目标
        val planId = targetTimeline?.timelineCard?.phaseId
        // The refresh is skipped when the timeline has no non-blank phase id.
        if (!planId.isNullOrBlank()) {
            viewModelScope.launch {
                ConversationRepository.refreshTimelines(listOf(planId))
            }
        }

        // 展开已有的 thinking/timeline 卡片，并移除轮次标签卡片
        _conversationState.update { current ->
            current.copy(
                messages = current.messages.mapNotNull { msg ->
                    when (msg.type) {
                        MessageType.AssistantTimelineCard -> msg.copy(
                            timelineCard = msg.timelineCard?.copy(status = "Expanded")
                        )
                        MessageType.AssistantThinkingCard -> msg.copy(
                            thinkingCard = msg.thinkingCard?.copy(status = "Expanded")
                        )
                        // Returning null makes mapNotNull drop the round tag cards.
                        MessageType.AssistantRoundTagCard -> null
                        else -> msg
                    }
                }
            )
        }

        // 重置流状态
        isGenerationStopped = false
        // Reset so the new reply stream is not treated as already stopped or finalized.
        isStreamFinalized = false
        finalizedAssistantId = null

        // 向 AI 发送重新规划消息
        val userMsgId = nextMessageId()
        currentUserMessageId = userMsgId
        val replanText = str(R.string.noki_task_planning_replan)
        val replanMsg = ChatMessage(
            id = userMsgId,
            role = MessageRole.User,
            type = MessageType.UserText,
            text = replanText
        )
        _conversationState.update { it.copy(messages = it.messages + replanMsg) }

        val contentParts = listOf(ContentPart(type = "text", text = replanText))

        // 构建 metadata：messageId 指向被点击的 Timeline 消息，planId 用于 Agent 定位目标方案
        val timelineMetadata = JsonObject().apply {
            addProperty("messageId", timelineMessageId)
            if (!planId.isNullOrBlank()) {
                addProperty("planId", planId)
            }
        }

        // Mode is sent only when a guide action is selected and its mode is not blank; otherwise
        // null.
        val guideMode = _selectedGuideActionId.value?.let { actionId ->
            _guideActions.value.find { it.id == actionId }?.mode?.takeIf { it.isNotBlank() }
        }
        // Captured now so a deferred send still uses this request's message id and plan id.
        val capturedMsgId = userMsgId
        val capturedPlanId = planId
        // The user id is the second dash-separated part of the context id, so "a-b-c" gives "b";
        // with fewer than two parts it is empty.
        val sendAction: () -> Unit = {
            val uid = currentContextId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i(TAG, "│  onTimelineReplan: wsClient.sendMessage(msgId=$capturedMsgId, userId=$uid, mode=$guideMode, planId=$capturedPlanId)")
            wsClient.sendMessage(
                id = capturedMsgId,
                content = contentParts,
                userId = uid,
                mode = guideMode,
                metadata = timelineMetadata
            )
        }
        if (currentContextId != null) {
            sendAction()
        } else {
            // Only one deferred send is held; a later one overwrites it before the context id
            // arrives.
            pendingSendAction = sendAction
            wsClient.requestContextId(UserSessionManager.getUserId(getApp()))
        }

        // The placeholder follows the user message, and its id becomes the generating id so card
        // insertion can remove it while it is still empty.
        val assistantPlaceholder = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTyping,
            text = "",
            status = MessageStatus.Sending
        )
        _conversationState.update {
            it.copy(
                messages = it.messages + assistantPlaceholder,
                generatingMessageId = assistantPlaceholder.id,
                composerState = ComposerState.Generating
            )
        }
        // Saved after both the user message and the placeholder are in the list.
        saveCurrentSession()
    }

}

package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ContentPart
import com.lorvoro.nook_client.baselib.agentsocket.models.chatbox.ImageData
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.showShortToast
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.login.session.UserSessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    // ── Internal State ──
    private var currentContextId: String? = null
    private var currentUserMessageId: String? = null
    private var finalizedAssistantId: String? = null
    private var isGenerationStopped = false
    private var isStreamFinalized = false
    private var lastPlanType: String? = null

    /** 等待 contextId 到达后再执行的发送动作 */
    private var pendingSendAction: (() -> Unit)? = null

    // ── UI State ──
    private val _conversationState = MutableStateFlow(ChatConversationState())

    /** 底部指引操作按钮 */
    private val _guideActions = MutableStateFlow<List<GuideAction>>(emptyList())

    /** 当前选中的底部功能入口（为空表示未选择） */
    private val _selectedGuideActionId = MutableStateFlow<String?>(null)

    /** 等待播放确认动画的信息确认卡片消息 ID */
    private val _pendingInfoConfirmAnimations = MutableStateFlow<Set<String>>(emptySet())

    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())

    fun onInfoConfirmItemEdited(message: ChatMessage, item: InfoConfirmItem, newValue: String) {
        _conversationState.update { cs ->
            val updatedMessages = cs.messages.map { msg ->
                if (msg.id == message.id) {
                    msg.copy(
                        infoConfirmCard = msg.infoConfirmCard?.copy(
                            items = msg.infoConfirmCard.items.map {
                                // Items are matched by label, so every item sharing that label
                                // takes the new value.
                                if (it.label == item.label) it.copy(value = newValue) else it
                            },
                        ),
                    )
                } else msg
            }
            cs.copy(messages = updatedMessages)
        }
    }

    fun onInfoConfirmConfirm(message: ChatMessage) {
        val card = message.infoConfirmCard
        // A missing card or one already confirmed is ignored, so a double tap cannot send the plan
        // request twice.
        if (card == null || card.isConfirmed) return

        LogUtil.i("ChatViewModel", "onInfoConfirmConfirm: title=${card.title}, items=${card.items.size}")

        // Trigger confirming animation
        _pendingInfoConfirmAnimations.update { it + message.id }

        // Send as a new user message
        val newMsgId = nextMessageId()
        currentUserMessageId = newMsgId
        val confirmMsg =
            ChatMessage(
                id = newMsgId,
                role = MessageRole.User,
                type = MessageType.UserText,
                text = str(R.string.chat_info_confirm_start_planning),
                status = MessageStatus.Sending,
            )
        // The flag is set inside the update lambda. When the card is not in the current
        // conversation, the confirm message is still appended at the end, and the history sessions
        // below are patched instead.
        var replaced = false
        _conversationState.update { cs ->
            val updated =
                stripCardsBeforeUserMessage(cs.messages).flatMap { m ->
                    when {
                        // The card is confirmed in place, and the new user message goes directly
                        // after it, so the reply follows the card it answers.
                        m.id == message.id && m.infoConfirmCard != null -> {
                            replaced = true
                            listOf(
                                m.copy(
                                    infoConfirmCard = m.infoConfirmCard.copy(isConfirmed = true)
                                ),
                                confirmMsg,
                            )
                        }

                        else -> listOf(m)
                    }
                }.let { if (replaced) it else it + confirmMsg }
            cs.copy(messages = updated)
        }
        // The card is not in the current conversation: mark it confirmed in the history sessions instead
        if (!replaced) {
            var changed = false
            _historySessions.update { sessions ->
                val updated =
                    sessions.map { s ->
                        if (s.messages.any { it.id == message.id && it.infoConfirmCard != null }) {
                            changed = true
                            s.copy(
                                messages =
                                    s.messages.map { m ->
                                        if (m.id == message.id && m.infoConfirmCard != null) {
                                            m.copy(
                                                infoConfirmCard = m.infoConfirmCard
                                                    .copy(isConfirmed = true)
                                            )
                                        } else m
                                    }
                            )
                        } else {
                            s
                        }
                    }
                // When no session holds the card, the same list instance is kept, and nothing is
                // written to storage.
                if (changed) updated else sessions
            }
            if (changed) {
                ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
            }
        }

        // Build the info_confirm payload sent via WebSocket
        val infoConfirm = JsonObject().apply {
            addProperty("goal", card.title)
            val itemsArr = JsonArray()
            card.items.forEach { item ->
                val itemObj = JsonObject().apply {
                    addProperty("label", item.label)
                    addProperty("value", item.value)
                }
                itemsArr.add(itemObj)
            }
            add("items", itemsArr)
        }

        // Stream flags are reset before the new reply starts, so stop or finalize state from the
        // previous answer does not suppress it.
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null
        _conversationState.update {
            it.copy(composerText = "", composerState = ComposerState.Sending)
        }

        // Send a text part so the backend has content, plus info_confirm list
        val parts = listOf(ContentPart(type = "text", text = str(R.string.chat_info_confirm_start_planning)))

        // Build feedback JSON
        val feedbackJson = JsonObject().apply {
            addProperty("messageId", message.id)
        }

        // Read mode from the currently selected guide action
        val modeValue =
            _selectedGuideActionId.value?.let { id ->
                _guideActions.value.find { it.id == id }?.mode
            }?.takeIf { it.isNotBlank() }

        val capturedMsgId = newMsgId
        val capturedModeValue = modeValue
        // userId is the second dash-separated segment of the context ID, read when the action
        // runs. For "a-42-b" it is "42". It is empty when there is no context ID or no dash.
        val msgAction: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "onInfoConfirmConfirm: wsClient.sendMessage(msgId=$capturedMsgId, userId=$userId, mode=$capturedModeValue)")
            getWsClient()
                .sendMessage(
                    capturedMsgId,
                    parts,
                    userId,
                    capturedModeValue,
                    infoConfirm,
                    feedback = feedbackJson,
                )
        }

        // Without a context ID the send is deferred until one arrives. Only one pending action is
        // held, so a later send before then replaces this one.
        if (currentContextId != null) {
            msgAction()
        } else {
            pendingSendAction = msgAction
            getWsClient().requestContextId(UserSessionManager.getUserId(getApp()))
        }

        val typingMsg =
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTyping,
                text = "",
                status = MessageStatus.Sending,
            )
        // The user message is marked Sent as soon as the send is issued or queued. The typing
        // placeholder becomes the last assistant message that the stream will fill.
        _conversationState.update { cs ->
            cs.copy(
                messages =
                    cs.messages.map {
                        if (it.id == confirmMsg.id) it.copy(status = MessageStatus.Sent) else it
                    } + typingMsg,
                lastAssistantMessageId = typingMsg.id,
                composerState = ComposerState.Generating,
            )
        }
        saveCurrentSession()
    }

    /**
     * Only the INTERNET capability is checked, not whether the network is validated as reachable.
     */
    private fun isNetworkAvailable(): Boolean {
        val cm = getApp().getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ── Send Message ──

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    fun onSendMessage() {
        // This runs before the empty check, so it happens even when nothing is sent.
        flushReviewCardTrack(hasFollowUp = true)
        val state = _conversationState.value
        val text = state.composerText.trim()
        val attachments = state.composerAttachments

        // Text is trimmed first, so whitespace-only text with no images counts as empty.
        if (text.isBlank() && attachments.isEmpty()) {
            LogUtil.w("ChatViewModel", "onSendMessage: empty text and no attachments, skip")
            return
        }
        // 离线检测：无网络或未连接时提示并中止发送
        if (!isNetworkAvailable()) {
            showShortToast(str(R.string.chat_send_failed_retry))
            return
        }
        // Both the offline case and the socket-disconnected case show the same retry toast and
        // leave the composer untouched.
        if (!getWsClient().isConnected) {
            showShortToast(str(R.string.chat_send_failed_retry))
            return
        }
        clearDecisionCard()
        clearInfoConfirmButtons()

        LogUtil.i(
            "ChatViewModel",
            "┌── onSendMessage: text=\"${text.take(50)}\", attachments=${attachments.size}, contextId=$currentContextId",
        )

        // 重置生成状态
        isGenerationStopped = false
        isStreamFinalized = false
        finalizedAssistantId = null

        // 检查图片上传状态（所有图片上传成功才发送）
        val allUploaded = attachments.all { it.uploadStatus == UploadStatus.Success }
        // If any image is still uploading or has failed, nothing is sent. The composer text and
        // attachments are kept, but the earlier resets have already run.
        if (!allUploaded) {
            return
        }

        // 1. 创建用户消息
        val msgId = nextMessageId()
        currentUserMessageId = msgId
        val msgType =
            if (attachments.isNotEmpty()) {
                MessageType.UserImageText
            } else {
                MessageType.UserText
            }

        val userMsg =
            ChatMessage(
                id = msgId,
                role = MessageRole.User,
                type = msgType,
                text = text,
                attachments = attachments,
                status = MessageStatus.Sending,
            )

        _conversationState.update { cs ->
            cs.copy(
                messages = stripCardsBeforeUserMessage(cs.messages) + userMsg,
                composerText = "",
                composerAttachments = emptyList(),
                composerState = ComposerState.Sending,
            )
        }
        updateDisplayState()

        // 2. 通过 WebSocket 发送（按 content[] 格式）
        val parts = mutableListOf<ContentPart>()
        // A text part is only added for non-blank text. Images follow it in attachment order.
        if (text.isNotBlank()) {
            parts.add(ContentPart(type = "text", text = text))
        }
        attachments.forEach { att ->
            val url = att.remoteUrl ?: att.localPath ?: return@forEach
            parts.add(ContentPart(type = "image", image = ImageData(url = url)))
        }

        // 读取当前选中的底部功能入口 mode
        val modeValue =
            _selectedGuideActionId.value?.let { id ->
                _guideActions.value.find { it.id == id }?.mode
            }?.takeIf { it.isNotBlank() }

        // 构建发送动作（在 contextId 到达后执行或立即执行）
        val capturedMsgId = msgId
        val capturedParts = parts
        val capturedModeValue = modeValue
        val msgAction: () -> Unit = {
            val ctxId = currentContextId
            val userId = ctxId?.split("-")?.getOrNull(1) ?: ""
            LogUtil.i("ChatViewModel", "│  onSendMessage: wsClient.sendMessage(msgId=$capturedMsgId, parts=${capturedParts.size}, userId=$userId, mode=$capturedModeValue)")
            getWsClient().sendMessage(capturedMsgId, capturedParts, userId, capturedModeValue)
            reportTutorialCompletedIfNeeded()
        }

        if (currentContextId != null) {
            msgAction()
        } else {
            LogUtil.i("ChatViewModel", "│  onSendMessage: contextId is null, requesting contextId before send")
            pendingSendAction = msgAction
            getWsClient().requestContextId(UserSessionManager.getUserId(getApp()))
        }

        // 3. 标记用户消息为已发送，创建助手等待占位
        val typingMsg =
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTyping,
                text = "",
                status = MessageStatus.Sending,
            )
        _conversationState.update { cs ->
            cs.copy(
                messages =
                    cs.messages.map {
                        if (it.id == userMsg.id) it.copy(status = MessageStatus.Sent) else it
                    } + typingMsg,
                lastAssistantMessageId = typingMsg.id,
                composerState = ComposerState.Generating,
            )
        }
        saveCurrentSession()

        LogUtil.i("ChatViewModel", "└── onSendMessage: done, msgCount=${_conversationState.value.messages.size}")
    }

    /**
     * Records the input source as "manual" or "sug", the only two values set in this class.
     */
    fun markLastInputAsManual() { lastPlanType = "manual" }
    fun markLastInputAsSug() { lastPlanType = "sug" }

    /** 语音识别文本自动发送。 */
    fun sendVoiceText(text: String) {
        // Blank recognition results are dropped. The text goes through the composer because
        // onSendMessage reads only from composer state.
        if (text.isBlank()) return
        lastPlanType = "manual"
        onComposerTextChanged(text)
        onSendMessage()
    }

}

package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    // ── 灵感建议 ──

    /** 建议卡片展示时间（毫秒），用于计算停留时长 */
    private var suggestionShownAtMillis: Long? = null

    /**
     * 内部使用：用户点击建议后，弹起输入框并发送 prompt。
     */
    fun onSuggestionClicked(card: SuggestionCard) {
        LogUtil.d("ChatViewModel", "onSuggestionClicked: title=\"${card.title.take(30)}\"")
        // 计算停留时长并上报灵感点击
        val shownAt = suggestionShownAtMillis ?: System.currentTimeMillis()
        // Without a recorded show time the duration is 0; coerceAtLeast keeps it at 0 if the clock
        // went backwards. Shown at 10_000 ms and clicked at 12_500 ms gives 2.5 s.
        val durationSec = ((System.currentTimeMillis() - shownAt) / 1000.0).coerceAtLeast(0.0)
        ChatTrackingHelper.trackAhaSuggestion(card, durationSec)
        // 上报指令发送点击
        ChatTrackingHelper.trackSugCommandClick(card.title)
        // 标记方案来源：灵感
        lastPlanType = "sug"
        // 重定向到 AI 部分的工作流
        onComposerTextChanged(card.title)
        // The composer text must be set first, since the send uses the current composer text.
        onSendMessage()
    }

    // ── 行动哨兵 ──

    fun onGuideActionClicked(action: GuideAction) {
        // 清除决策卡与信息确认按钮
        clearDecisionCard()
        clearInfoConfirmButtons()
        val prevId = _selectedGuideActionId.value
        // Computed before the update; clicking the already selected action deselects it.
        val isSelecting = prevId != action.id
        LogUtil.i("ChatViewModel", "onGuideActionClicked: id=${action.id}, mode=${action.mode}, label=${action.label}, op=${if (isSelecting) "select" else "deselect"}, prevId=$prevId, guideActionCount=${_guideActions.value.size}")

        // 选中"决策建议" → 上报决策建议入口点击
        if (isSelecting && action.label == "决策建议") {
            LogUtil.i("ChatViewModel", "decision_feature_trigger: source=entry_sug (clicked 决策建议 entry)")
            ChatTrackingHelper.trackDecisionFeatureTrigger("entry_sug")
        }

        // 再次点击已选中的行动则取消选中，否则选中并使用其 prompt 作为输入框提示
        _selectedGuideActionId.update { current ->
            if (current == action.id) {
                // update may run this lambda more than once under contention; each run writes the
                // same placeholder, so repeats do no harm.
                _composerPlaceholder.value = defaultComposerPlaceholder()
                null
            } else {
                _composerPlaceholder.value = action.prompt.ifBlank { defaultComposerPlaceholder() }
                action.id
            }
        }

    }

    // ═══════════════════════════════════════════
    //  生命周期
    // ═══════════════════════════════════════════

    private var thinkingAccumulatedText = StringBuilder()   // 追加到 state 的完整累积文本
    private var thinkingDisplayedText = StringBuilder()     // Fake Reasoning 已显示的文本
    private var isInThinkingFlow = false                    // 当前是否有进行中的思维链
    private var sessionStartTime: Long = 0L                 // 会话首次发消息时间（用于历史标题）
    private var isAutoFetchHistory = false                  // 标记当前请求是自动获取历史（仅更新标题，不跳转列表）
    private var isResumeFetch = false                       // App 从后台恢复时的静默拉取（静默更新，不跳转列表）
    private var restoredGeneratingSession = false           // 是否从历史恢复了进行中的回复
    private var currentContextId: String? = null            // 当前 contextId，用于页面离开时保存历史

    override fun onCleared() {
        super.onCleared()
        LogUtil.i("ChatViewModel", "onCleared: saving session and leaving page")
        // Save first, while the context id and messages are still held.
        saveCurrentSession()
        leaveChatPage()
    }

    /**
     * App 从后台恢复前台时调用。
     * 除非仍在生成中且 WS 已连接，否则拉一次最新的结构化消息。
     * 此处不处理 WebSocket 连接。
     * 静默拉取，不跳转历史列表。
     */
    fun onResumeFromBackground() {
        val contextId = currentContextId
        if (contextId.isNullOrEmpty()) {
            LogUtil.w("ChatViewModel", "onResumeFromBackground: contextId is null, skip")
            return
        }

        // 仍在生成中且 WS 已连接时，不需要拉历史
        val isGenerating = _conversationState.value.generatingMessageId != null || isInThinkingFlow
        // Skip only when both hold; a live generation with a dropped socket still fetches.
        if (isGenerating && getWsClient().isConnected()) {
            LogUtil.i("ChatViewModel", "onResumeFromBackground: generation active & WS connected, skip")
            return
        }

        LogUtil.i("ChatViewModel", "onResumeFromBackground: fetching history silently")
        // Both flags are set before the request is launched so that handleHistoryList sees them;
        // only the failure and error paths below reset them here.
        isAutoFetchHistory = true
        isResumeFetch = true

        viewModelScope.launch {
            try {
                // A timeout throws TimeoutCancellationException, which is an Exception, so the
                // catch below also resets both flags after 15 s.
                val dto = withTimeout(15_000L) { ChatRepository.fetchChatHistory(contextId) }
                if (dto.isSuccess && dto.data != null) {
                    LogUtil.i("ChatViewModel", "onResumeFromBackground: HTTP success")
                    // A non-JsonObject payload throws ClassCastException, which lands in the catch
                    // and resets the flags.
                    handleHistoryList(dto.data as JsonObject)
                } else {
                    LogUtil.w("ChatViewModel", "onResumeFromBackground: HTTP failed, code=${dto.code}")
                    isAutoFetchHistory = false
                    isResumeFetch = false
                }
            } catch (e: Exception) {
                LogUtil.e("ChatViewModel", "onResumeFromBackground: HTTP error (${e::class.simpleName})", e)
                isAutoFetchHistory = false
                isResumeFetch = false
            }
        }
    }
    private var lastPlanType: String? = null                 // 当前方案来源（mil/sug），由建议卡点击前设置
    private var thinkingCardMessageId: String? = null        // 当前 thinking card 的 message id


    private fun loadHistory() {
        // 历史加载时清洗：有且仅有全局最后一条会话允许保留完整结构化数据
        val all = stripNonLatestCards(ChatHistoryRepository.loadSessions(app))
        _historySessions.value = all
        val totalMsgs = all.sumOf { it.messages.size }
        LogUtil.i("ChatViewModel", "loadHistory: loaded ${all.size} sessions, totalMsgs=$totalMsgs")
        updateCurrentSessionLabel()
    }

    /**
     * 检查最新历史会话是否处于生成中（isGenerating=true）。
     * 如果是，恢复 ConversationState 的进行中状态。
     */
    private fun restoreGeneratingStateIfNeeded() {
        val sessions = _historySessions.value
        // Only the globally last session can be resumed as generating.
        if (sessions.isEmpty()) return
        val lastSession = sessions.last()
        if (!lastSession.isGenerating) return

        LogUtil.i("ChatViewModel", "restoreGeneratingState: restoring generating session, msgs=${lastSession.messages.size}")

        // 找到最后一个 AssistantTyping 消息作为 placeholder
        val placeholder = lastSession.messages.findLast { it.type == MessageType.AssistantTyping }
        // 找到最后一个尚未结束的 Thinking 卡片
        val lastResidual = lastSession.messages.findLast {
            it.type == MessageType.AssistantThinkingCard && it.thinkingCard?.status != ThinkingCardStatus.End
        }
        // 如果历史中 timeline 消息的时间轴仍为空，恢复时也显示 skeleton
        val isTimelineSkeleton = lastSession.messages.any { msg ->
            msg.type == MessageType.AssistantTimelineCard &&
                    msg.status == MessageStatus.Sending &&
                    msg.timelineCard?.days?.isEmpty() == true
        }

        // Precedence is the typing placeholder, then the unfinished thinking card, then the
        // synthetic "restored_generating" id when only a timeline skeleton remains; null leaves
        // the composer Idle.
        val generatingId = placeholder?.id
            ?: lastResidual?.id
            ?: if (isTimelineSkeleton) "restored_generating" else null
        // 如果历史中存在未结束的 Thinking 卡片，恢复 isInThinkingFlow
        // 使得 Fake Reasoning 定时器和后续 thought 事件能继续正常处理
        if (lastResidual != null) {
            isInThinkingFlow = true
            thinkingCardMessageId = lastResidual.id
            // 将已累积的 thinking 内容同步到 accumulatedText 和 displayedText
            val existingContent = lastResidual.thinkingCard?.content ?: ""
            // Accumulated and displayed text start equal, so only thought text that arrives later
            // is still pending display.
            thinkingAccumulatedText.clear()
            thinkingAccumulatedText.append(existingContent)
            thinkingDisplayedText.clear()
            thinkingDisplayedText.append(existingContent)
            // Backdate the start by the stored duration so the elapsed time keeps counting from
            // where it stopped; with durationSeconds = 12, the start becomes now minus 12_000 ms.
            thinkingStartTime = System.currentTimeMillis() - (lastResidual.thinkingCard?.durationSeconds ?: 0) * 1000L
        }

        // 恢复会话状态
        _conversationState.update {
            it.copy(
                messages = lastSession.messages.map { msg ->
                    // 恢复时清除占位标记，进行中状态由 generatingMessageId 表示
                    msg.copy(isPlaceholder = false)
                },
                generatingMessageId = generatingId,
                composerState = if (generatingId != null) ComposerState.Generating else ComposerState.Idle,
            )
        }

        // 标记已从历史恢复进行中的会话
        restoredGeneratingSession = true

        // 从历史列表中移除此 session
        _historySessions.update { it.dropLast(1) }
    }

    /**
     * 当收到带 server message_id 的 stream 信号时，
     * 尝试将当前 generatingMessageId 映射到服务器ID。
     */
    private fun tryMapGeneratingMessageId(serverMsgId: String?) {
        if (serverMsgId.isNullOrEmpty()) return
        val currentGenId = _conversationState.value.generatingMessageId ?: return
        // 已经是这个 id 了，不需要替换
        if (currentGenId == serverMsgId) return
        // 检查消息列表中是否已存在新 id 的消息
        val alreadyExists = _conversationState.value.messages.any { it.id == serverMsgId }
        if (alreadyExists && currentGenId != serverMsgId) {
            // 新 id 已在消息列表中（已被接管），不需要迁移
            return
        }

        // 替换消息列表中匹配 generatingMessageId 的消息的 id
        _conversationState.update { state ->
            val updated = state.messages.toMutableList()
            // A synthetic id such as "restored_generating" may match no message; then only
            // generatingMessageId moves to the server id.
            val index = updated.indexOfFirst { it.id == currentGenId }
            if (index >= 0) {
                updated[index] = updated[index].copy(id = serverMsgId)
            }
            state.copy(messages = updated, generatingMessageId = serverMsgId)
        }
        LogUtil.d("ChatViewModel", "tryMapGeneratingMessageId: $currentGenId → $serverMsgId")
    }

    // ═══════════════════════════════════════════
    //  历史
    // ═══════════════════════════════════════════

    private fun saveCurrentSession() {
        val contextId = currentContextId ?: return
        val messages = _conversationState.value.messages
        if (messages.isEmpty()) return
        // 检查 generatingMessageId —— 恢复的会话可能没有 placeholder 但仍在生成中
        // 同时检查 isInThinkingFlow —— 即使 residualCard 已 finalize，思考流程仍可能继续
        val hasPlaceholder = _conversationState.value.generatingMessageId != null
        val inThinkingFlow = isInThinkingFlow
        // 也检查时间轴 skeleton（timeline card status=Sending 但 days=[]），需要标记为 isGenerating=true
        val hasSkeleton = messages.any { msg ->
            msg.type == MessageType.AssistantTimelineCard &&
            msg.status == MessageStatus.Sending &&
            msg.timelineCard?.days?.isEmpty() == true
        }
        // Any one signal marks the saved session as generating; restoreGeneratingStateIfNeeded
        // reads that flag on the next load, and the skeleton check uses the same predicate as the
        // restore.
        val isStillGenerating = hasPlaceholder || inThinkingFlow || hasSkeleton
        LogUtil.d("ChatViewModel", "saveCurrentSession: contextId=$contextId, msgs=${messages.size}, isGenerating=$isStillGenerating(typing=$hasPlaceholder,thinking=$inThinkingFlow,skeleton=$hasSkeleton), types=${messages.takeLast(3).map { it.type.name }}")
        // 保存时仅保留默认可见的消息，并标记为已读
        val visibleMessages = messages.filter { it.visibility }
        // isCompleted is always true here; a running reply is expressed through isGenerating
        // instead.
        val session = ChatSession(
            contextId = contextId,
            startedAt = visibleMessages.firstOrNull()?.createdAt ?: sessionStartTime,
            messages = visibleMessages.map { it.copy(isSeen = true) },
            isCompleted = true,
            isGenerating = isStillGenerating,
        )
        ChatHistoryRepository.appendOrUpdateSession(app, session)
    }

    /**
     * 标记历史消息为已读。
     */
    fun markHistoryMessagesSeen(messageIds: Set<String>) {
        if (messageIds.isEmpty()) return
        // 先更新 StateFlow
        _historySessions.update { sessions ->
            sessions.map { session ->
                val hasTarget = session.messages.any { it.id in messageIds && !it.isSeen }
                // Sessions without an unseen target are returned unchanged, keeping the same
                // instance.
                if (!hasTarget) return@map session
                val updatedMessages = session.messages.map { msg ->
                    if (msg.id in messageIds && !msg.isSeen) msg.copy(isSeen = true) else msg
                }
                session.copy(messages = updatedMessages)
            }
        }
        // 再持久化，确保下次加载时 isSeen 状态正确
        com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository.saveSessions(app, _historySessions.value)
    }

}

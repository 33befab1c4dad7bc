package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ChatPageDisplayState
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.HistoryViewState
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.login.session.UserSessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG        = "ChatViewModel"
        /**
         * Number of thinking characters revealed between session saves.
         */
        private const val THINKING_TYPEWRITER_BATCH_SIZE = 50
    }

    // ── Multi-session state ──────────────────────────────────────────────────
    private var sessionStartTime: Long = 0L
    private var currentContextId: String? = null

    // ── State ────────────────────────────────────────────────────────────────
    private val _displayState       = MutableStateFlow(ChatPageDisplayState())

    private val _conversationState = MutableStateFlow(ChatConversationState())

    private val _guideActions       = MutableStateFlow<List<GuideAction>>(emptyList())

    // ── Sidebar ──────────────────────────────────────────────────────────────
    private val _historySessions    = MutableStateFlow<List<ChatSession>>(emptyList())

    private val _historyViewState   =
        MutableStateFlow<HistoryViewState>(HistoryViewState.Hidden)

    private var typewriterJob: Job? = null
    private var promptTimeoutJob: Job? = null

    // ── Typewriter animation state ───────────────────────────────────────
    private val streamBuffer = StringBuilder()
    private var messageCounter   = 0
    private var thinkingStartTime = 0L

    // ── Opening cards ────────────────────────────────────────────────────────
    private val _openingReviewCard     = MutableStateFlow<ChatMessage?>(null)
    private val _openingDecisionReceipt = MutableStateFlow<ChatMessage?>(null)

    private var currentUserMessageId: String?  = null
    private var phaseId: String?  = null
    private var finalizedAssistantId: String? = null
    private var hasClearedContextOnce = false
    private var suppressNextRefreshAnimation = false

    // ── Thinking card state ─────────────────────────────────────────────────
    private var thinkingCardMessageId: String? = null
    private var thinkingAccumulatedText = StringBuilder()

    // ── 流程控制 ───────────────────────────────────────────────────
    private var isInThinkingFlow = false

    // ── Thinking 卡片打字机：逐字动画 + 前端节流批量写库 ──────────────────────
    private val thinkingBuffer = StringBuilder()
    private var thinkingTypewriterJob: Job? = null
    private var thinkingDisplayedText = StringBuilder()

    private fun startTypewriterIfNeeded() {
        if (typewriterJob?.isActive == true) return
        // Only one job runs at a time. It ends once streamBuffer is empty, so new chunks need
        // another call to restart it.
        typewriterJob = viewModelScope.launch {
            while (streamBuffer.isNotEmpty()) {
                // Stops draining as soon as no message is generating. Characters still in
                // streamBuffer stay there until flushStreamBuffer or stopTypewriter handles them.
                val msgId = _conversationState.value.generatingMessageId ?: break
                val char = streamBuffer[0]
                streamBuffer.deleteCharAt(0)

                _conversationState.update { state ->
                    state.copy(
                        messages = state.messages.map { msg ->
                            if (msg.id == msgId) msg.copy(text = msg.text + char)
                            else msg
                        }
                    )
                }
                // One character per 20 ms, about 50 characters a second.
                delay(20L)
            }
        }
    }

    // Flush all remaining stream buffer content instantly (no typewriter delay)
    private fun flushStreamBuffer() {
        // Cancel first so the running job cannot take more characters after the buffer is read.
        // The leftover text is then appended in one update instead of being dropped.
        typewriterJob?.cancel()
        typewriterJob = null
        val remaining = streamBuffer.toString()
        streamBuffer.clear()
        if (remaining.isEmpty()) return
        val msgId = _conversationState.value.generatingMessageId ?: return
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.id == msgId) msg.copy(text = msg.text + remaining) else msg
                }
            )
        }
    }

    private fun stopTypewriter() {
        typewriterJob?.cancel()
        typewriterJob = null
        // Unlike flushStreamBuffer, unshown characters are discarded here, and the thinking
        // typewriter is stopped along with them.
        streamBuffer.clear()
        stopThinkingTypewriter()
    }

    // ── Thinking 卡片打字机：逐字逐字动画 + 前端批量节流写库 ──────

    private fun startThinkingTypewriterIfNeeded() {
        if (thinkingTypewriterJob?.isActive == true) return
        // Only one job runs at a time. It ends when thinkingBuffer empties, so each append must
        // call this again to resume.
        thinkingTypewriterJob = viewModelScope.launch {
            var writeCount = 0
            while (thinkingBuffer.isNotEmpty()) {
                val msgId = thinkingCardMessageId ?: break
                val char = thinkingBuffer[0]
                thinkingBuffer.deleteCharAt(0)
                thinkingDisplayedText.append(char)
                writeCount++

                val currentDisplayText = thinkingDisplayedText.toString()
                // Whole seconds since thinkingStartTime, truncated, so 2,999 ms gives 2.
                val elapsed = ((System.currentTimeMillis() - thinkingStartTime) / 1000).toInt()

                _conversationState.update { state ->
                    state.copy(
                        messages = state.messages.map { msg ->
                            if (msg.id == msgId) msg.copy(
                                thinkingCard = msg.thinkingCard?.copy(
                                    mainStatus = ThinkingCardStatus.Outputting,
                                    mainLabel = str(R.string.chat_task_analyzing_progress),
                                    expandedText = currentDisplayText,
                                    elapsedSeconds = elapsed
                                )
                            ) else msg
                        }
                    )
                }

                // 前端批量写库：每 50 字符保存一次会话
                if (writeCount >= THINKING_TYPEWRITER_BATCH_SIZE) {
                    // Saves once per 50 revealed characters. At one character per 20 ms, that is
                    // about one save per second of animation.
                    saveCurrentSession()
                    writeCount = 0
                }
                delay(20L)
            }
        }
    }

    private fun flushThinkingBuffer() {
        thinkingTypewriterJob?.cancel()
        thinkingTypewriterJob = null
        val remaining = thinkingBuffer.toString()
        thinkingBuffer.clear()
        // With nothing left in the buffer this returns before saving, so characters revealed since
        // the last batch save are not saved here.
        if (remaining.isEmpty()) return
        thinkingDisplayedText.append(remaining)

        // The remaining text is already in thinkingDisplayedText, so it is kept even when no card
        // id is set.
        val msgId = thinkingCardMessageId ?: return
        val fullText = thinkingDisplayedText.toString()
        val elapsed = ((System.currentTimeMillis() - thinkingStartTime) / 1000).toInt()
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.id == msgId) msg.copy(
                        thinkingCard = msg.thinkingCard?.copy(
                            mainStatus = ThinkingCardStatus.Outputting,
                            mainLabel = str(R.string.chat_task_analyzing_progress),
                            expandedText = fullText,
                            elapsedSeconds = elapsed
                        )
                    ) else msg
                }
            )
        }
        saveCurrentSession()
    }

    private fun stopThinkingTypewriter() {
        thinkingTypewriterJob?.cancel()
        thinkingTypewriterJob = null
        thinkingBuffer.clear()
        // Also resets the revealed thinking text, so a later thinking card starts from empty.
        // flushThinkingBuffer keeps this text.
        thinkingDisplayedText.clear()
    }

    // ── Convert AssistantTyping bubbles to AssistantText (dropping empty ones) and clean up ──
    private fun finalizeTypingMessages() {
        // 调试：打印消息统计
        val allMessages = _conversationState.value.messages
        // These counts are used only for logging.
        val typingCount = allMessages.count { it.type == MessageType.AssistantTyping }
        val typingWithText = allMessages.count { it.type == MessageType.AssistantTyping && it.text.isNotEmpty() }
        LogUtil.d(TAG, "finalizeTypingMessages: PRE msgCount=${allMessages.size}, typingCount=$typingCount, typingWithText=$typingWithText")

        // Taken from the snapshot before the update. It is the first non-empty typing bubble, or
        // null when every typing bubble is empty.
        val finalMsg = allMessages.find {
            it.type == MessageType.AssistantTyping && it.text.isNotEmpty()
        }
        finalizedAssistantId = finalMsg?.id
        _conversationState.update { s ->
            s.copy(
                messages = s.messages.mapNotNull { msg ->
                    if (msg.type == MessageType.AssistantTyping) {
                        if (msg.text.isNotEmpty()) {
                            LogUtil.d(TAG, "finalizeTypingMessages: converting typing→text, id=${msg.id}, textLen=${msg.text.length}")
                            msg.copy(type = MessageType.AssistantText, status = MessageStatus.Sent)
                        } else {
                            LogUtil.d(TAG, "finalizeTypingMessages: REMOVING empty typing bubble id=${msg.id}")
                            // Returning null drops the bubble through mapNotNull, so an empty
                            // typing bubble never becomes a text message.
                            null
                        }
                    } else msg
                },
                generatingMessageId = null,
                composerState = if (s.composerText.isNotBlank()) ComposerState.Editing
                                else ComposerState.Idle
            )
        }
        // 调试：确认清理后状态
        val afterMessages = _conversationState.value.messages
        LogUtil.d(TAG, "finalizeTypingMessages: POST msgCount=${afterMessages.size}")

        // 只有当不在 Thinking 流程中时，才清空 Thinking 卡片状态
        if (!isInThinkingFlow) {
            // Kept during a thinking flow so later thinking output still reaches the same card.
            thinkingCardMessageId = null
            thinkingAccumulatedText.clear()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // onCleanContext
    // ══════════════════════════════════════════════════════════════════════════
    fun onCleanContext() {
        LogUtil.i(TAG, "┌── onCleanContext: clearing context, contextId=$currentContextId")

        // Stops both typewriters before the state reset so no queued characters are written into
        // the fresh conversation.
        stopTypewriter()
        ChatHistoryRepository.clearAll(getApp())

        _historySessions.value  = emptyList()
        _openingReviewCard.value     = null
        _openingDecisionReceipt.value = null

        // Read before currentUserMessageId is cleared below. stopDialogue is sent only for a
        // non-empty id, and always ahead of cleanContext.
        val oldMessageId = currentUserMessageId
        if (!oldMessageId.isNullOrEmpty()) {
            LogUtil.i(TAG, "onCleanContext: stopDialogue(messageId=$oldMessageId) before cleanContext")
            wsClient.stopDialogue(oldMessageId)
        }
        wsClient.cleanContext()

        _conversationState.update { ChatConversationState() }

        currentUserMessageId = null
        messageCounter       = 0
        isInThinkingFlow     = false
        thinkingCardMessageId     = null
        thinkingAccumulatedText.clear()
        phaseId  = null
        sessionStartTime = System.currentTimeMillis()
        updateCurrentSessionLabel()

        // Cancelled but not set to null. A later isActive check on it reads false.
        promptTimeoutJob?.cancel()

        _historyViewState.value = HistoryViewState.Hidden
        hasClearedContextOnce = true

        _displayState.update {
            // The guide is requested only when guide actions are already loaded.
            it.copy(triggerGuide = true, isTransitionOverlayVisible = false, isGuideRequested = !_guideActions.value.isEmpty())
        }
        loadOpeningCard()

        // Skip the animation on the next refresh
        suppressNextRefreshAnimation = true

        // Requested last, after all local state has been reset.
        val userId = UserSessionManager.getUserId(getApp())
        wsClient.requestContextId(userId)
        LogUtil.i(TAG, "└── onCleanContext: done, re-requesting contextId for userId=$userId")
    }

    /** 刷新建议区域（重新加载开场卡片） */
    fun onRefreshSuggestions() {
        LogUtil.d(TAG, "onRefreshSuggestions: reloading opening cards")
        // forceRefresh is what sets this apart from the reload in onCleanContext, which uses the
        // default.
        loadOpeningCard(forceRefresh = true)
    }

}

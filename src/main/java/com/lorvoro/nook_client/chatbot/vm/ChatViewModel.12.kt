package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.history.ChatHistoryRepository
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatSession
import com.lorvoro.nook_client.chatbot.model.ComposerState
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.model.TaskAddedInfo
import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import com.lorvoro.nook_client.tracking.ChatTrackingHelper
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    // ===== 状态流 =====
    private var suggestionShownAtMillis: Long? = null
    private val _conversationState = MutableStateFlow(ChatConversationState())
    private val _taskAddedInfo = MutableStateFlow<TaskAddedInfo?>(null)
    private val _historySessions = MutableStateFlow<List<ChatSession>>(emptyList())

    // ===== 时间线卡片用户日期选择回调 =====
    /**
     * 用户为时间线序列选择起始日期。
     * 更新当前会话和历史会话中序列卡片消息的 startDate 字段，并保存会话。
     *
     * @param timelineMessageId 序列卡片消息 ID
     * @param newDate           用户选择的新起始日期
     */
    fun onTimelineSeriesStartDateChanged(timelineMessageId: String, newDate: LocalDate) {
        // LocalDate.toString gives the ISO-8601 year-month-day form stored in startDate.
        val dateStr = newDate.toString()
        // The same message id is updated in the live conversation and in every history session, so
        // the chosen date matches wherever the card is shown.
        _conversationState.update { state ->
            state.copy(messages = state.messages.map { msg ->
                if (msg.id == timelineMessageId && msg.timelineCard != null) {
                    msg.copy(timelineCard = msg.timelineCard!!.copy(startDate = dateStr))
                } else msg
            })
        }
        _historySessions.update { sessions ->
            sessions.map { s ->
                s.copy(messages = s.messages.map { msg ->
                    if (msg.id == timelineMessageId && msg.timelineCard != null) {
                        msg.copy(timelineCard = msg.timelineCard!!.copy(startDate = dateStr))
                    } else msg
                })
            }
        }
        saveCurrentSession()
        // Written after the history list has been updated above, so the saved sessions include the
        // new date.
        ChatHistoryRepository.saveSessions(getApp(), _historySessions.value)
    }

    fun dismissTaskAddedDialog() {
        _taskAddedInfo.value = null
    }

    // ===== 卡片收起/展开状态管理 =====

    private fun markTimelineCardStopped() {
        // Cancel the watchdog before rewriting cards, so no timeout acts on cards already stopped.
        cancelSkeletonWatchdog()
        _conversationState.update { state ->
            state.copy(messages = state.messages.mapNotNull { msg ->
                when {
                    // 仍在发送且无任何天数数据的时间线卡片：直接移除
                    msg.type == MessageType.AssistantTimelineCard
                        && msg.status == MessageStatus.Sending
                        && msg.timelineCard != null
                        && msg.timelineCard.days.isEmpty() -> null
                    // 仍在发送的时间线卡片：转为内容为空的失败文本消息
                    msg.type == MessageType.AssistantTimelineCard
                        && msg.status == MessageStatus.Sending
                        && msg.timelineCard != null -> {
                                // A card with some days is kept but turned into a failed text
                                // message with an empty body; its timeline data is dropped.
                                msg.copy(
                            status = MessageStatus.Failed,
                            textBody = "",
                            type = MessageType.AssistantText,
                            timelineCard = null
                        )
                    }
                    // 思考中卡片：状态改为结束
                    msg.type == MessageType.AssistantThinkingCard
                        && msg.thinkingCard != null
                        && msg.thinkingCard.systemCallCmd != "Stop" -> {
                        // Thinking cards already at "Stop" are left unchanged.
                        msg.copy(
                            thinkingCard = msg.thinkingCard.copy(
                                status = ThinkingCardStatus.End,
                                systemCallCmd = "Stop"
                            )
                        )
                    }
                    else -> msg
                }
            })
        }
    }

    /**
     * 将消息列表中的卡片消息标记为展开状态
     */
    private fun markOldCardsExpanded() {
        _conversationState.update { state ->
            state.copy(messages = state.messages.map { msg ->
                when (msg.type) {
                    // Every card of these types is marked expanded; a missing card payload stays
                    // null.
                    MessageType.AssistantThinkingCard -> msg.copy(
                        thinkingCard = msg.thinkingCard?.copy(systemCallCmd = "Expanded")
                    )
                    MessageType.AssistantTimelineCard -> msg.copy(
                        timelineCard = msg.timelineCard?.copy(expanded = "Expanded")
                    )
                    MessageType.AssistantRoundTagCard -> msg.copy(
                        roundTagCard = msg.roundTagCard?.copy(expanded = "Expanded")
                    )
                    else -> msg
                }
            })
        }
    }

    // ===== 建议卡片条目点击回调 =====
    fun onSuggestionCardItemClicked(item: SuggestionCardItem) {
        // Dwell time in seconds since the suggestion was shown, e.g. shown at 1000 ms and clicked
        // at 3500 ms gives 2.5. With no recorded show time it is 0, and a clock that went
        // backwards is clamped to 0.
        val dwellSeconds = (System.currentTimeMillis() - (suggestionShownAtMillis ?: System.currentTimeMillis()))
            .coerceAtLeast(0) / 1000.0
        ChatTrackingHelper.trackAhaSuggestion(
            SuggestionCard(title = item.content.ifBlank { "suggestion" }),
            dwellSeconds
        )
        ChatTrackingHelper.trackSugCommandClick(item.content)
        // Only this jumpUrl puts the content in the composer and sends it; other values are
        // tracked only.
        if (item.jumpUrl == "jumpUrl:sendMessage") {
            onComposerTextChanged(item.content)
            onSendMessage()
        }
    }

    // ===== 任务推荐点击回调 =====
    fun onTaskRecommendItemClicked(item: TaskRecommendItem) {
        // Any other jumpUrl does nothing here.
        if (item.jumpUrl == "jumpUrl:sendMessage") {
            onComposerTextChanged(item.content)
            onSendMessage()
        }
    }

    // ===== 刷新卡片列表回调 =====
    fun onRefreshCardList(messageId: String, cardType: Int) {
        LogUtil.d("ChatViewModel", "refreshCardList: messageId=$messageId, cardType=$cardType")
        // The card type is sent as its decimal string.
        getWsClient().getCardMessage(cardType.toString(), messageId)
    }

    // ===== 自由输入 =====
    fun onComposerTextChanged(text: String) {
        _conversationState.update { it.copy(
            composerText = text,
            composerState = when {
                // Typing never leaves Generating, so editing the draft during a reply keeps that
                // state.
                it.composerState == ComposerState.Generating -> ComposerState.Generating
                text.isNotBlank() -> ComposerState.Editing
                it.composerAttachments.isNotEmpty() -> ComposerState.Editing
                else -> ComposerState.Idle
            },
        ) }
    }

    fun onAddAttachment(attachment: ChatAttachment) {
        // Status is reset to Pending whatever the caller passed, so the upload queue picks it up.
        val att = attachment.copy(status = UploadStatus.Pending)
        _conversationState.update {
            it.copy(
                composerAttachments = it.composerAttachments + att,
                composerState = if (it.composerState == ComposerState.Generating) ComposerState.Generating else ComposerState.Editing,
            )
        }
        triggerUploadQueue()
    }

    fun onRemoveAttachment(attachmentId: String) {
        _conversationState.update { state ->
            val next = state.composerAttachments.filterNot { it.id == attachmentId }
            state.copy(
                composerAttachments = next,
                composerState = if (state.composerState == ComposerState.Generating) {
                    ComposerState.Generating
                } else {
                    // Idle only when the text is blank and no attachments remain; otherwise
                    // Editing.
                    if (state.composerText.isBlank() && next.isEmpty()) ComposerState.Idle else ComposerState.Editing
                },
            )
        }
    }

}

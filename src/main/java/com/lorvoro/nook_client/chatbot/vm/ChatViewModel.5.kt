package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatCardType
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ThinkingCardData
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file is one slice of a larger class: it holds the thinking-card flow, the skeleton
// watchdog that recovers a stalled timeline card, and the card metadata dispatcher.
// Members used here but declared in other parts of the class:
//   private fun str(id: Int): String
//   private fun handleTimelineCard(data: JsonObject?)
//   private fun handleSuggestionListCard(data: JsonObject?)
//   private fun handleTaskRecommendCard(data: JsonObject?)
//   private fun handleReviewCard(data: JsonObject?)
//   private fun handleSolutionRecommendCard(data: JsonObject?)
//   private fun handleMultiChoiceCard(data: JsonObject?)
//   private fun handleStrategyPlanCard(data: JsonObject?)
//   private fun handleDecisionCard(data: JsonObject?, isMultiple: Boolean)
//   private fun handleDecisionReceipt(data: JsonObject?, metadata: JsonObject)
//   private fun handleInfoConfirmCard(data: JsonObject?)
//   private fun startThinkingTypewriterIfNeeded()
//   private fun flushThinkingBuffer()
//   private fun stopThinkingTypewriter()
//   private fun saveCurrentSession()
//   private fun handleHistoryList(data: JsonObject)
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val _conversationState = MutableStateFlow(
        ChatConversationState(
            conversationTitle = ChatMessageData.conversationTitle,
            messages = ChatMessageData.defaultMessages(application.getString(R.string.chat_bot_name))
        )
    )
    private var currentCardMessageId: String? = null
    private var currentContextId: String? = null
    private var phaseId: String? = null
    private var thinkingStartTime: Long = 0L
    /** 当前 ThinkingCard 对应的消息 ID，用于精准定位更新 */
    private var thinkingCardMessageId: String? = null
    private var thinkingAccumulatedText = StringBuilder()
    private val thinkingBuffer = StringBuilder()
    /** True while we are inside an active thinking session (before thinking.end arrives). */
    private var isInThinkingFlow: Boolean = false
    private var isResumeFetch = false
    private var isAutoFetchHistory = false
    private var skeletonWatchdogJob: Job? = null

    private fun handleThinkingStart() {
        LogUtil.i(TAG, "handleThinkingStart: beginning task analysis")
        isInThinkingFlow = true
        thinkingStartTime = System.currentTimeMillis()
        thinkingAccumulatedText.clear()
        stopThinkingTypewriter()

        val card = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantThinkingCard,
            thinkingCard = ThinkingCardData(status = ThinkingCardStatus.Starting)
        )
        thinkingCardMessageId = card.id
        // The typing indicator is replaced by the new card at the end of the list.
        _conversationState.update { state ->
            state.copy(messages = state.messages.filter { it.type != MessageType.AssistantTyping } + card)
        }
        saveCurrentSession()
    }

    private fun handleThinkingDelta(content: String) {
        // Empty chunks are ignored and never open a card.
        if (content.isEmpty()) return
        // A delta without a preceding start implicitly opens a thinking card.
        if (thinkingCardMessageId == null) handleThinkingStart()
        val cardId = thinkingCardMessageId ?: return
        val currentMessage = _conversationState.value.messages.find { it.id == cardId }
        // Once the card has Failed, later deltas are dropped rather than buffered.
        if (currentMessage?.status == MessageStatus.Failed) return
        thinkingAccumulatedText.append(content)
        thinkingBuffer.append(content)
        startThinkingTypewriterIfNeeded()
    }

    private fun handleThinkingEnd() {
        isInThinkingFlow = false
        // Used only for the log line; the stored value is measured again after the flush.
        val elapsedMs = System.currentTimeMillis() - thinkingStartTime
        val summary = str(R.string.chat_task_analyzing_progress)
        LogUtil.i(TAG, "handleThinkingEnd: elapsed=${(elapsedMs / 1000).toInt()}s, textLen=${thinkingAccumulatedText.length}")

        var cardId = thinkingCardMessageId
        // Without a tracked ID, fall back to the newest thinking card that has not reached End;
        // this card is then adopted as the tracked one.
        if (cardId == null) {
            cardId = _conversationState.value.messages.lastOrNull {
                it.type == MessageType.AssistantThinkingCard &&
                it.thinkingCard != null &&
                it.thinkingCard?.status != ThinkingCardStatus.End
            }?.id
        }
        if (cardId == null) {
            LogUtil.w(TAG, "handleThinkingEnd: no active ThinkingCard found, skip")
            return
        }
        thinkingCardMessageId = cardId

        val currentState = _conversationState.value
        val targetCard = currentState.messages.find { it.id == cardId }
        // A Failed card gets no End state and no timeline skeleton; the session state is reset so
        // later deltas start a fresh card.
        if (targetCard?.status == MessageStatus.Failed) {
            thinkingCardMessageId = null
            thinkingAccumulatedText.clear()
            stopThinkingTypewriter()
            return
        }

        flushThinkingBuffer()

        // Measured after the flush and truncated to whole seconds, e.g. 4 900 ms gives 4.
        val elapsedSeconds = ((System.currentTimeMillis() - thinkingStartTime) / 1000).toInt()

        val timelineCard = ChatMessage(
            role = MessageRole.Assistant,
            type = MessageType.AssistantTimelineCard,
            timelineCard = TimelineCardData(),
            status = MessageStatus.Sending
        )

        _conversationState.update { state ->
            val updatedMessages = state.messages.map { msg ->
                if (msg.id == cardId) msg.copy(
                    thinkingCard = msg.thinkingCard?.copy(
                        status = ThinkingCardStatus.End,
                        summary = summary,
                        elapsedSeconds = elapsedSeconds,
                        fullText = thinkingAccumulatedText.toString()
                    )
                ) else msg
            }

            // Only the newest TimelineCard is checked: if it is still Sending with no days, it is
            // reused as the skeleton and no second one is inserted.
            val hasSkeleton = updatedMessages.lastOrNull {
                it.type == MessageType.AssistantTimelineCard
            }?.let { last ->
                last.status == MessageStatus.Sending && last.timelineCard?.days?.isEmpty() == true
            } ?: false

            if (hasSkeleton) {
                LogUtil.i(TAG, "handleThinkingEnd: existing TimelineCard skeleton found, skip insert")
                state.copy(messages = updatedMessages)
            } else {
                // The skeleton goes right after the thinking card; if that card is no longer in
                // the list (index -1), it is appended at the end.
                val insertIndex = updatedMessages.indexOfLast { it.id == cardId }
                val messagesWithTimeline = updatedMessages.toMutableList().apply {
                    add(if (insertIndex >= 0) insertIndex + 1 else updatedMessages.size, timelineCard)
                }
                state.copy(messages = messagesWithTimeline)
            }
        }
        saveCurrentSession()
        startSkeletonWatchdog()
    }

    /**
     * Skeleton Watchdog: if TimelineCard skeleton remains after 30s,
     * fetch history to check the backend truth source and patch locally.
     */
    private fun startSkeletonWatchdog() {
        // Only one watchdog runs at a time; each thinking end restarts the 30 s window.
        skeletonWatchdogJob?.cancel()
        skeletonWatchdogJob = viewModelScope.launch {
            delay(30_000)
            val hasPendingSkeleton = _conversationState.value.messages.any {
                it.type == MessageType.AssistantTimelineCard &&
                    it.status == MessageStatus.Sending &&
                    it.timelineCard?.days?.isEmpty() == true
            }
            // Unlike handleThinkingEnd, any pending skeleton in the list counts here, not only the
            // newest timeline card.
            if (!hasPendingSkeleton) return@launch

            val contextId = currentContextId
            // Without a context there is nothing to fetch, and both flags stay untouched.
            if (contextId.isNullOrEmpty()) return@launch

            LogUtil.w(TAG, "skeletonWatchdog: skeleton still pending after 30s, fetching history to recover")
            // Both flags are set before the request; they are reset here only on failure or
            // exception, and left set when the history is handed to handleHistoryList.
            isResumeFetch = true
            isAutoFetchHistory = true
            try {
                // After 15 s, withTimeout throws TimeoutCancellationException, which the catch
                // below handles like any other error.
                val result = withTimeout(15_000) { fetchHistory(contextId) }
                if (result.isSuccess && result.data != null) {
                    handleHistoryList(result.data!!)
                } else {
                    LogUtil.w(TAG, "skeletonWatchdog: HTTP failed, code=${result.code}")
                    isAutoFetchHistory = false
                    isResumeFetch = false
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "skeletonWatchdog: HTTP error (${e::class.simpleName})", e)
                isAutoFetchHistory = false
                isResumeFetch = false
            }
        }
    }

    private fun cancelSkeletonWatchdog() {
        skeletonWatchdogJob?.cancel()
        skeletonWatchdogJob = null
    }

    private fun handleCardMetadata(metadata: JsonObject, serverMessageId: String? = null) {
        LogUtil.i(TAG, "handleCardMetadata: raw metadata keys=${metadata.keySet()}")

        // A non-200 code is only logged; the card is still dispatched.
        val serverCode = metadata.get("code")?.asInt
        val serverSuccess = metadata.get("success")?.asBoolean
        if (serverCode != null && serverCode != 200) {
            val msg = metadata.get("message")?.asString ?: "unknown"
            LogUtil.e(TAG, "handleCardMetadata: server error code=$serverCode, success=$serverSuccess, msg=$msg")
        }

        // cardType is read at the top level first, then from data.
        val cardTypeInt = metadata.get("cardType")?.asInt
            ?: metadata.getAsJsonObject("data")?.get("cardType")?.asInt
        if (cardTypeInt == null) {
            LogUtil.w(TAG, "handleCardMetadata: cardType is null, metadata keys=${metadata.keySet()}")
            return
        }

        // An explicit server message ID wins; the field is overwritten even when both sources are
        // null.
        val cardMessageId = serverMessageId ?: metadata.get("messageId")?.asString
        currentCardMessageId = cardMessageId

        val data = metadata.getAsJsonObject("data")
        LogUtil.i(TAG, "handleCardMetadata: cardType=$cardTypeInt, hasData=${data != null}, cardMsgId=$cardMessageId")

        // phaseId is replaced only when data carries one; otherwise the previous value is kept.
        data?.get("phaseId")?.asString?.let {
            phaseId = it
            LogUtil.d(TAG, "Saved phaseId=$it")
        }

        // For an unknown value, the message ID and phaseId above have already been updated.
        val cardType = ChatCardType.fromServerValue(cardTypeInt)
        if (cardType == null) {
            LogUtil.w(TAG, "Unknown cardType: $cardTypeInt")
            return
        }

        when (cardType) {
            ChatCardType.TIME_LINE_CARD -> handleTimelineCard(data)
            ChatCardType.SINGLE_LINE_LARGE_CARD_LIST -> handleSuggestionListCard(data)
            ChatCardType.SINGLE_LINE_LARGE_CARD_LIST_WITH_DIVIDE_LINE -> handleTaskRecommendCard(data)
            ChatCardType.NORMAL_CARD -> LogUtil.d(TAG, "NormalCard received, data=$data")
            ChatCardType.REFERENCES_POST_CARD -> LogUtil.d(TAG, "ReferencesPostCard received, data=$data")
            ChatCardType.REVIEW_CARD -> handleReviewCard(data)
            ChatCardType.SOLUTION_RECOMMEND_CARD -> handleSolutionRecommendCard(data)
            ChatCardType.MULTI_CHOICE_CARD -> handleMultiChoiceCard(data)
            ChatCardType.STRATEGY_PLAN_CARD -> handleStrategyPlanCard(data)
            ChatCardType.DECISION_CARD -> {
                // A missing isMultiple means single choice.
                val isMultiple = data?.get("isMultiple")?.asBoolean ?: false
                handleDecisionCard(data, isMultiple)
            }
            ChatCardType.DECISION_RECEIPT -> handleDecisionReceipt(data, metadata)
            ChatCardType.INFO_CONFIRM_CARD -> handleInfoConfirmCard(data)
            // These types are only logged and add no message.
            ChatCardType.ROUND_TAG_LIST, ChatCardType.REFERENCES_CONTENT_CARD -> {
                LogUtil.d(TAG, "Client-generated cardType received from server: $cardType")
            }
        }
    }

    companion object {
        private const val TAG = "ChatViewModel"
    }

}

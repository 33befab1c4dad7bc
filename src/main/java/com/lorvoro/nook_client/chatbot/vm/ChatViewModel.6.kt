package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.ChatConversationState
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.chatbot.model.SuggestionCardItem
import com.lorvoro.nook_client.chatbot.model.SuggestionCardListData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendCardData
import com.lorvoro.nook_client.chatbot.model.TaskRecommendItem
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import com.lorvoro.nook_client.chatbot.model.TimelineDayData
import com.lorvoro.nook_client.chatbot.model.TimelineReward
import com.lorvoro.nook_client.chatbot.model.TimelineTaskItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    private val _conversationState = MutableStateFlow(ChatConversationState())

    /**
     * Thinking-flow state. handleTimelineCard clears all three together once the timeline card
     * lands, so a later thinking stream starts with empty text and no card id.
     */
    private var isInThinkingFlow = false
    private var thinkingCardMessageId: String? = null
    private var thinkingAccumulatedText = StringBuilder()

    private fun handleReviewCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w(TAG, "handleReviewCard: data is null!")
            return
        }
        LogUtil.d(TAG, "handleReviewCard: raw data=$data")

        // With no "reviewCard" object, no message is inserted.
        val reviewCardObj = data.getAsJsonObject("reviewCard")
        if (reviewCardObj == null) {
            LogUtil.w(TAG, "handleReviewCard: reviewCard is null!")
            return
        }

        // Missing text fields become empty strings rather than skipping the card.
        val content = reviewCardObj.get("content")?.asString ?: ""
        val createdAt = reviewCardObj.get("createdAt")?.asString ?: ""
        // A missing percent reads as 0. The value is not clamped, so anything outside 0..100
        // passes straight into progress.
        val percent = reviewCardObj.get("yesterdayTaskCompletionPercent")?.asInt ?: 0

        val subtitle = formatStatsCutoffSubtitle(createdAt)
        val summary = buildYesterdayReviewSummary(percent)
        insertReviewCardMessage(
            ReviewCardData(
                title = str(R.string.chat_yesterday_review_title),
                subtitle = subtitle,
                dailyTaskStatusTitle = str(R.string.chat_review_completion_label),
                progress = (percent / 100f),
                dailyTaskSummary = summary,
                expandHintText = str(R.string.chat_review_expand_report),
                collapseHintText = str(R.string.chat_review_collapse_report),
                analysisText = content,
            ),
        )
    }

    private fun handleTimelineCard(data: JsonObject?) {
        if (data == null) {
            LogUtil.w(TAG, "handleTimelineCard: data is null!")
            return
        }
        LogUtil.d(TAG, "handleTimelineCard: raw data=$data")

        val title = data.get("title").asStringOrEmpty()
        val goal = data.get("goal").asStringOrEmpty()
        val phaseId = data.get("phaseId").asStringOrEmpty()
        val seriesStartDate = data.get("seriesStartDate").asStringOrEmpty()

        val daysArray = data.getAsJsonArray("days")

        if (daysArray == null) {
            LogUtil.w(TAG, "handleTimelineCard: days array is null! data keys=${data.keySet()}")
            return
        }
        // A day without an integer "day" is dropped, along with all of its tasks.
        val days = daysArray.mapNotNull { dayEle ->
            val dayObj = dayEle.asJsonObject
            val dayVal = dayObj.get("day").asIntOrNull() ?: return@mapNotNull null

            val dayTitle = dayObj.get("title").asStringOrEmpty()

            val tasksArray = dayObj.getAsJsonArray("tasks")
            // A missing "tasks" array gives an empty day. A task that throws while parsing is
            // logged and dropped, and the other tasks of that day are kept.
            val tasks = tasksArray?.mapNotNull { taskEle ->
                try {
                    val taskObj = taskEle.asJsonObject

                    val rewardsArray = taskObj.getAsJsonArray("rewards")
                    val rewards = rewardsArray?.map { rwEle ->
                        val rwObj = rwEle.asJsonObject
                        // Missing amounts count as 0, so the reward is kept rather than dropped.
                        val amount = rwObj.get("amount").asIntOrZero()
                        // Older payloads carry the reward kind under "type" instead of "rewardType"
                        val rewardType =
                            rwObj.get("rewardType").asStringOrEmpty().takeIf { it.isNotEmpty() }
                                ?: rwObj.get("type").asStringOrEmpty()
                        TimelineReward(amount = amount, rewardType = rewardType)
                    } ?: emptyList()

                    TimelineTaskItem(
                        taskId = taskObj.get("taskId").asLongOrZero(),
                        desc = taskObj.get("desc").asStringOrEmpty(),
                        benefits = taskObj.get("benefits").asStringOrEmpty(),
                        status = taskObj.get("status").asStringOrEmpty(),
                        rewards = rewards,
                        estimatedDuration = taskObj.get("estimatedDuration").asStringOrEmpty()
                    )
                } catch (e: Exception) {
                    LogUtil.w(TAG, "Failed to parse task: ${e.message}")
                    null
                }
            } ?: emptyList()

            TimelineDayData(day = dayVal, title = dayTitle, tasks = tasks)
        }
        LogUtil.d(TAG, "handleTimelineCard: title=$title, days=${days.size}")

        val cardData = TimelineCardData(
            title = title,
            goal = goal,
            phaseId = phaseId,
            seriesStartDate = seriesStartDate,
            days = days
        )

        insertOrReplaceCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTimelineCard,
                status = MessageStatus.Sent,
                timelineCard = cardData
            ),
            placeholderType = MessageType.AssistantTimelineCard
        )

        // This runs only after the card is inserted, so the watchdog is not left running once real
        // content has arrived.
        cancelSkeletonWatchdog()
        // Switch every thinking card to the short analysis-phase label
        _conversationState.update { state ->
            state.copy(
                messages = state.messages.map { msg ->
                    if (msg.type == MessageType.AssistantThinkingCard && msg.thinkingCard != null) {
                        msg.copy(
                            thinkingCard = msg.thinkingCard.copy(
                                text = str(R.string.chat_task_analysis_phase_short),
                                isGenerating = true,
                            ),
                        )
                    } else {
                        msg
                    }
                },
            )
        }
        // The round tag is appended before the thinking state is reset below.
        appendRoundTagIfNeeded()
        isInThinkingFlow = false
        thinkingCardMessageId = null
        thinkingAccumulatedText.clear()
    }

    private fun handleSuggestionListCard(data: JsonObject?) {
        data ?: return
        val cardItemList = data.getAsJsonArray("card_item_list") ?: return
        // An item without "content" is skipped. "jump_url" may stay null.
        val items = cardItemList.mapNotNull { ele ->
            val obj = ele.asJsonObject
            val content = obj.get("content")?.asString ?: return@mapNotNull null
            val jumpUrl = obj.get("jump_url")?.asString
            SuggestionCardItem(content = content, jumpUrl = jumpUrl)
        }
        // When no item survives, no card is appended at all.
        if (items.isEmpty()) return
        appendCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantSuggestionCard,
                status = MessageStatus.Sent,
                suggestionListCard = SuggestionCardListData(items = items),
            ),
        )
    }

    private fun handleTaskRecommendCard(data: JsonObject?) {
        data ?: return
        val cardItemList = data.getAsJsonArray("card_item_list") ?: return
        // "content" is required. "award" and "btn_text" fall back to empty strings, and "jump_url"
        // may stay null.
        val items = cardItemList.mapNotNull { ele ->
            val obj = ele.asJsonObject
            val content = obj.get("content")?.asString ?: return@mapNotNull null
            val award = obj.get("award")?.asString.orEmpty()
            val btnText = obj.get("btn_text")?.asString.orEmpty()
            val jumpUrl = obj.get("jump_url")?.asString
            TaskRecommendItem(content = content, award = award, btnText = btnText, jumpUrl = jumpUrl)
        }
        // When no item survives, no card is appended.
        if (items.isEmpty()) return
        appendCardMessage(
            ChatMessage(
                role = MessageRole.Assistant,
                type = MessageType.AssistantTaskRecommendCard,
                status = MessageStatus.Sent,
                taskRecommendCard = TaskRecommendCardData(items = items),
            ),
        )
    }
}

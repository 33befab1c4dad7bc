package com.lorvoro.nook_client.chatbot.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.google.gson.JsonObject
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.AttachmentType
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.DecisionCardData
import com.lorvoro.nook_client.chatbot.model.DecisionOption
import com.lorvoro.nook_client.chatbot.model.InfoConfirmCardData
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem
import com.lorvoro.nook_client.chatbot.model.MessageRole
import com.lorvoro.nook_client.chatbot.model.MessageStatus
import com.lorvoro.nook_client.chatbot.model.MessageType
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.chatbot.model.StrategyPlanCardData
import com.lorvoro.nook_client.chatbot.model.StrategyPlanItem
import com.lorvoro.nook_client.chatbot.model.ThinkingCardData
import com.lorvoro.nook_client.chatbot.model.ThinkingCardStatus
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import com.lorvoro.nook_client.chatbot.model.TimelineDayData
import com.lorvoro.nook_client.chatbot.model.TimelineReward
import com.lorvoro.nook_client.chatbot.model.TimelineTaskItem
import com.lorvoro.nook_client.chatbot.model.UploadStatus
import java.util.UUID

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Parse a single message object from the history API.
     */
    private fun parseSingleHistoryMessage(obj: JsonObject): ChatMessage? {
        // Any Gson conversion error below, such as asString on an object or asJsonObject on a
        // primitive, lands in the outer catch and drops the whole message instead of failing the
        // history load.
        try {
        // A missing role drops the message. Any role other than user or system, including unknown
        // ones, is treated as Assistant.
        val roleStr = obj.get("role")?.asString ?: return null
        val role = when (roleStr.lowercase()) {
            "user" -> MessageRole.User
            "system" -> MessageRole.System
            else -> MessageRole.Assistant
        }

        // Parse text from contentParts or direct fields
        val contentParts = obj.get("contentParts")?.takeIf { it.isJsonArray }?.asJsonArray
        // A non-empty contentParts wins even if it holds no text part. The text is then "" and the
        // text/content fields are not consulted. An empty array falls back to them.
        val text = if (contentParts != null && contentParts.size() > 0) {
            // Text parts are joined with no separator, so ["Hel", "lo"] gives "Hello".
            contentParts.mapNotNull { part ->
                val p = part.asJsonObject
                if (p.get("type")?.asString == "text") p.get("text")?.asString else null
            }.joinToString("")
        } else {
            obj.get("text")?.asString ?: obj.get("content")?.asString ?: ""
        }

        // Parse image attachments
        val attachments = contentParts?.mapNotNull { part ->
            val p = part.asJsonObject
            // Only image parts with a non-empty url become attachments. They are marked Success
            // because they already exist remotely and need no upload.
            if (p.get("type")?.asString == "image") {
                val imageObj = p.get("image")?.takeIf { it.isJsonObject }?.asJsonObject
                val url = imageObj?.get("url")?.asString
                if (!url.isNullOrEmpty()) {
                    ChatAttachment(
                        type = AttachmentType.Image,
                        remoteUrl = url,
                        uploadStatus = UploadStatus.Success
                    )
                } else null
            } else null
        } ?: emptyList()

        // Parse timestamp
        val createdAt = parseTimestamp(obj.get("createdAt"))
            ?: parseTimestamp(obj.get("created_at"))
            ?: parseTimestamp(obj.get("timestamp"))
            ?: System.currentTimeMillis()

        // Check visibility
        val visibility = obj.get("visibility")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
        // Visibility is read before the id and card checks, so hidden messages are never returned
        // whatever their type. A missing or non-primitive value counts as visible.
        if (!visibility) return null

        // Check isSeen
        val isSeenValue = obj.get("isSeen")?.let {
            // A non-primitive isSeen reads as false. The elvis only covers an absent field.
            it.isJsonPrimitive && it.asBoolean
        } ?: false

        // The random fallback id differs on every parse, so the same id-less message gets a new id
        // on each history load.
        val messageId = obj.get("id")?.asString
            ?: obj.get("messageId")?.asString
            ?: UUID.randomUUID().toString()

        val metadataObj = obj.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
        val dataObj = metadataObj?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        // A cardType in metadata takes precedence over one inside metadata.data.
        val cardType = metadataObj?.get("cardType")?.asInt
            ?: dataObj?.get("cardType")?.asInt
        // Card fields are read from metadata.data when it is an object, otherwise from metadata
        // itself.
        val cardData = if (cardType != null) dataObj ?: metadataObj else null

        // User message
        if (role == MessageRole.User) {
            // User messages return here, so any cardType on a user message is ignored.
            val msgType = if (attachments.isNotEmpty()) MessageType.UserImageText else MessageType.UserText
            return ChatMessage(
                id = messageId,
                role = role,
                type = msgType,
                text = text,
                attachments = attachments,
                createdAt = createdAt,
                status = MessageStatus.Sent,
                isHistory = true,
                visibility = visibility,
                isSeen = isSeenValue
            )
        }

        // Assistant message - check for cards
        when (cardType) {
            2 -> {
                val title = asStringOrEmpty(cardData?.get("title"))
                val goal = asStringOrEmpty(cardData?.get("goal"))
                val phaseId = asStringOrEmpty(cardData?.get("phaseId"))
                // A non-array "days" throws and the outer catch drops the message. Malformed
                // individual days and tasks are only skipped.
                val daysArray = cardData?.getAsJsonArray("days")
                val days = daysArray?.mapNotNull { dayEl ->
                    try {
                        val dayObj = dayEl.asJsonObject
                        // Days without a numeric "day" are skipped rather than defaulted.
                        val dayNum = asIntOrNull(dayObj.get("day")) ?: return@mapNotNull null
                        val dayTitle = asStringOrEmpty(dayObj.get("title"))
                        val tasksArray = dayObj.getAsJsonArray("tasks")
                        val tasks = tasksArray?.mapNotNull { taskEl ->
                            try {
                                val taskObj = taskEl.asJsonObject
                                val rewardsArray = taskObj.getAsJsonArray("rewards")
                                // This lambda has no try of its own, so one malformed reward drops
                                // its whole task.
                                val rewards = rewardsArray?.mapNotNull { rewardEl ->
                                    val reward = rewardEl.asJsonObject
                                    val amount = asIntOrZero(reward.get("amount"))
                                    val rewardType = asStringOrEmpty(reward.get("rewardType"))
                                        .ifEmpty { asStringOrEmpty(reward.get("type")) }
                                    TimelineReward(amount, rewardType)
                                } ?: emptyList()
                                TimelineTaskItem(
                                    taskId = asLongOrZero(taskObj.get("taskId")),
                                    desc = asStringOrEmpty(taskObj.get("desc")),
                                    benefits = asStringOrEmpty(taskObj.get("benefits")),
                                    status = asStringOrEmpty(taskObj.get("status")),
                                    rewards = rewards,
                                    estimatedDuration = asStringOrEmpty(taskObj.get("estimatedDuration"))
                                )
                            } catch (_: Exception) { null }
                        } ?: emptyList()
                        TimelineDayData(dayNum, dayTitle, tasks)
                    } catch (_: Exception) { null }
                } ?: emptyList()
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantTimelineCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    timelineCardData = TimelineCardData(title, goal, phaseId, days = days),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            10 -> {
                // A missing isMultiple means single-select.
                val isMultiSelect = cardData?.get("isMultiple")?.asBoolean ?: false
                val items = cardData?.getAsJsonArray("items")?.mapNotNull { el ->
                    try {
                        val obj = el.asJsonObject
                        DecisionOption(obj.get("label")?.asString ?: "", obj.get("content")?.asString ?: "")
                    } catch (_: Exception) { null }
                } ?: emptyList()

                // With no valid items the message is still shown as text, just without a decision
                // card. Otherwise a fixed free-input option with empty content is appended after
                // the server items.
                val decisionCardData = if (items.isNotEmpty()) {
                    DecisionCardData(
                        options = items + DecisionOption("其他（自行填写）", ""),
                        isMultiSelect = isMultiSelect
                    )
                } else null

                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantText,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    decisionCardData = decisionCardData,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // The receipt card carries only the message text, with no card payload.
            12 -> {
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantDecisionReceiptCard,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            9 -> {
                val question = cardData?.get("question")?.asString ?: ""
                val items = cardData?.getAsJsonArray("decisions")?.mapNotNull { el ->
                    try {
                        val obj = el.asJsonObject
                        val planText = obj.get("plan")?.asString
                        // Plans with a blank "plan" are skipped. The remaining fields default to
                        // 0, "" and false.
                        if (planText.isNullOrBlank()) return@mapNotNull null
                        StrategyPlanItem(
                            id = obj.get("id")?.asInt ?: 0,
                            plan = planText,
                            advice = obj.get("content")?.asString ?: "",
                            isFavorite = obj.get("isFavorite")?.asBoolean ?: false
                        )
                    } catch (_: Exception) { null }
                } ?: emptyList()

                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantStrategyPlanCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    strategyPlanCardData = StrategyPlanCardData(
                        question = question,
                        items = items
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            11 -> {
                val items = cardData?.getAsJsonArray("items")?.mapNotNull { el ->
                    try {
                        val obj = el.asJsonObject
                        InfoConfirmItem(obj.get("label")?.asString ?: "", obj.get("value")?.asString ?: "")
                    } catch (_: Exception) { null }
                } ?: emptyList()

                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantInfoConfirmCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    infoConfirmCardData = InfoConfirmCardData(
                        items = items
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            // History replays finished thinking, so the card is always rebuilt as End and
            // collapsed. Content falls back to the message text and the title to a localized
            // default.
            5 -> {
                val content = cardData?.get("content")?.asString ?: text
                val title = cardData?.get("title")?.asString ?: str(R.string.chat_task_analyzing_progress)
                val durationSeconds = cardData?.get("durationSeconds")?.asInt ?: 0
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantThinkingCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    thinkingCardData = ThinkingCardData(
                        status = ThinkingCardStatus.End,
                        title = title,
                        content = content,
                        durationSeconds = durationSeconds,
                        isCollapsed = true
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            8 -> {
                val reviewCard = cardData?.getAsJsonObject("reviewCard")
                val reviewContent = reviewCard?.get("content")?.asString ?: ""
                val createdAtIso = reviewCard?.get("createdAt")?.asString ?: ""
                // A missing percent gives 0, and completionRate is percent / 100f, so 75 gives
                // 0.75.
                val completionPercent = reviewCard?.get("yesterdayTaskCompletionPercent")?.asInt ?: 0
                val parsedSubtitle = formatStatsCutoffSubtitle(createdAtIso)
                val summary = buildYesterdayReviewSummary(completionPercent)
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantReviewCard,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    reviewCardData = ReviewCardData(
                        title = str(R.string.chat_yesterday_review_title),
                        subTitle = parsedSubtitle,
                        completionLabel = str(R.string.chat_review_completion_label),
                        completionRate = completionPercent / 100f,
                        summary = summary,
                        expandButtonText = str(R.string.chat_review_expand_report),
                        collapseButtonText = str(R.string.chat_review_collapse_report),
                        report = reviewContent
                    ),
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            13 -> {
                // When the solution payload cannot be parsed, the message degrades to plain text
                // below, and is dropped if that text is blank.
                val solutionData = parseSolutionRecommendCardData(cardData)
                if (solutionData != null) {
                    return ChatMessage(
                        id = messageId,
                        role = role,
                        type = MessageType.AssistantSolutionRecommendCard,
                        text = "",
                        createdAt = createdAt,
                        status = MessageStatus.Sent,
                        isHistory = true,
                        solutionRecommendCardData = solutionData,
                        visibility = visibility,
                        isSeen = isSeenValue
                    )
                }
                // This role check also lets blank System messages through.
                if (role == MessageRole.Assistant && text.isBlank()) return null
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantText,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
            else -> {
                // Regular text message
                if (role == MessageRole.Assistant && text.isBlank() && cardType == null) return null
                // Blank assistant text is kept only when a cardType was given. An unrecognised
                // card type therefore still yields an AssistantText bubble, possibly empty. System
                // messages with any card type outside the handled ones also land here as
                // AssistantText.
                return ChatMessage(
                    id = messageId,
                    role = role,
                    type = MessageType.AssistantText,
                    text = text,
                    createdAt = createdAt,
                    status = MessageStatus.Sent,
                    isHistory = true,
                    visibility = visibility,
                    isSeen = isSeenValue
                )
            }
        }
        } catch (e: Exception) {
            // The JSON is cut to 200 characters to keep log lines bounded.
            LogUtil.w("ChatViewModel", "Failed to parse history message: ${e.message}, obj=${obj.toString().take(200)}")
            return null
        }
    }
}

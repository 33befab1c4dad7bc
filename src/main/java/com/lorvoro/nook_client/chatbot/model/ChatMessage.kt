/*
 * Holds one immutable chat entry: sender role, kind, text, attachments, send status and flags,
 * plus optional card payloads for structured content.
 */
package com.lorvoro.nook_client.chatbot.model

import com.lorvoro.nook_client.chatbot.message.QuestionnaireItem
import java.util.UUID

/**
 * The id defaults to a random UUID and createdAt to the system clock in milliseconds, both taken
 * at construction, so copy() keeps them while each new instance gets fresh ones. Every card field
 * defaults to null, meaning no card of that kind.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val type: MessageType,
    val text: String = "",
    val attachments: List<ChatAttachment> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val status: MessageStatus = MessageStatus.Sent,
    val extra: Map<String, String> = emptyMap(),
    val isHistory: Boolean = false,
    val thinkingCard: ThinkingCardData? = null,
    val timelineCard: TimelineCardData? = null,
    val roundTagCard: RoundTagCardData? = null,
    val suggestionCardList: SuggestionCardListData? = null,
    val taskRecommendCard: TaskRecommendCardData? = null,
    val strategyPlanCard: StrategyPlanCardData? = null,
    val decisionCard: DecisionCardData? = null,
    val infoConfirmCard: InfoConfirmCardData? = null,
    val reviewCard: ReviewCardData? = null,
    val solutionRecommendCard: SolutionRecommendCardData? = null,
    val multiChoiceCard: List<QuestionnaireItem>? = null,
    val visibility: Boolean = true,
    val isSeen: Boolean = false,
    val fromServer: Boolean = false,
    val isPlaceholder: Boolean = false,
    val questionsVisible: Boolean = false
)

/*
 * Lists every kind of chat message entry, grouped as basic user and assistant messages, assistant
 * cards, and a system tip.
 */
package com.lorvoro.nook_client.chatbot.model

/**
 * 消息类型
 */
enum class MessageType {
    // ── 基础消息 ──
    UserText,
    UserImageText,
    AssistantText,
    AssistantTyping,

    // ── 卡片 ──
    AssistantThinkingCard,
    /**
     * Ordinal values follow declaration order, so inserting or reordering constants here shifts
     * them.
     */
    AssistantTimelineCard,
    AssistantRoundTagCard,
    AssistantSuggestionCard,
    AssistantTaskRecommendCard,
    AssistantStrategyPlanCard,
    AssistantDecisionCard,
    AssistantInfoConfirmCard,
    AssistantReviewCard,
    AssistantDecisionReceiptCard,
    AssistantSolutionRecommendCard,

    // ── 系统 ──
    SystemTip
}

/*
 * Immutable snapshot of a conversation's messages and composer draft.
 */
package com.lorvoro.nook_client.chatbot.model

/**
 * The defaults describe an empty conversation with an Idle composer.
 */
data class ChatConversationState(
    val messages: List<ChatMessage> = emptyList(),
    val generatingMessageId: String? = null,
    /** 输入框文案 */
    val composerText: String = "",
    val composerAttachments: List<ChatAttachment> = emptyList(),
    val composerState: ComposerState = ComposerState.Idle,
)

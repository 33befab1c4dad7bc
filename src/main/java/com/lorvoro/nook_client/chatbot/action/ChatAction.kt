/*
 * Defines the closed set of chat screen events. Because the interface is sealed, a `when` over
 * ChatAction used as an expression must cover every case, so adding a case makes such handlers
 * fail to compile until updated.
 */
package com.lorvoro.nook_client.chatbot.action

import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.GuideAction
import com.lorvoro.nook_client.chatbot.model.SuggestionCard

/**
 * User intents raised from the chat UI.
 */
sealed interface ChatAction {

    data class TextChanged(val text: String) : ChatAction
    data class AddAttachment(val attachment: ChatAttachment) : ChatAction
    /**
     * Removal carries only the attachment id, while adding carries the full ChatAttachment.
     */
    data class RemoveAttachment(val attachmentId: String) : ChatAction
    data object PickImage : ChatAction
    data object Send : ChatAction
    data object StopGenerating : ChatAction
    /**
     * These four message actions carry the whole ChatMessage rather than an id.
     */
    data class Regenerate(val message: ChatMessage) : ChatAction
    data class CopyText(val message: ChatMessage) : ChatAction
    data class SelectText(val message: ChatMessage) : ChatAction
    data class Report(val message: ChatMessage) : ChatAction
    data class SuggestionClicked(val card: SuggestionCard) : ChatAction
    data class GuideActionClicked(val action: GuideAction) : ChatAction
}

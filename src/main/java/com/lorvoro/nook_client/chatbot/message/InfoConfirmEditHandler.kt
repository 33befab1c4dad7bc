/*
 * Binds a message to the edit callback, so callers pass only the item and its new value, and the
 * message is added as the first argument.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.InfoConfirmItem

internal class InfoConfirmEditHandler(
    private val onInfoConfirmEdit: (ChatMessage, InfoConfirmItem, String) -> Unit,
    private val message: ChatMessage
) : (InfoConfirmItem, String) -> Unit {
    override fun invoke(item: InfoConfirmItem, newValue: String) {
        onInfoConfirmEdit(message, item, newValue)
    }
}

/*
 * Asks the refresh callback to refresh the bound message's card list, always with 7 as the second
 * argument.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage

internal class RefreshCardListTypeSevenAction(
    private val onRefreshCardList: (String, Int) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onRefreshCardList(message.id, 7)
    }
}

/*
 * Asks the refresh callback to refresh the bound message's card list, always with 6 as the second
 * argument.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage

internal class RefreshCardListTypeSixAction(
    private val onRefreshCardList: (String, Int) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onRefreshCardList(message.id, 6)
    }
}

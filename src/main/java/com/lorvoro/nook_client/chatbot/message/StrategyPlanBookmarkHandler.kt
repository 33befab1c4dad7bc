/*
 * Unlike the other handlers it binds no message; it passes the caller's message and index straight
 * to the bookmark callback.
 */
package com.lorvoro.nook_client.chatbot.message

import com.lorvoro.nook_client.chatbot.model.ChatMessage

internal class StrategyPlanBookmarkHandler(
    private val onStrategyPlanBookmark: (ChatMessage, Int) -> Unit
) : (ChatMessage, Int) -> Unit {
    override fun invoke(msg: ChatMessage, diffIndex: Int) {
        onStrategyPlanBookmark(msg, diffIndex)
    }
}

/*
 * Suspend wrapper that calls the history callback once, without suspending itself.
 */
package com.lorvoro.nook_client.chatbot.message

internal suspend fun loadMoreHistoryEffect(
    onLoadMoreHistory: () -> Unit
) {
    onLoadMoreHistory()
}

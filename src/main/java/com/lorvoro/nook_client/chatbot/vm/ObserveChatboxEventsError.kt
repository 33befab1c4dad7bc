/*
 * Logs a ChatboxEvents flow error, with its message and stack trace, through LogUtil.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.baselib.utils.LogUtil

internal fun logChatboxEventsError(e: Throwable) {
    LogUtil.e("ChatViewModel", "ChatboxEvents flow error: " + e.message, e)
}

/*
 * Logs a connection-state flow error, including the throwable, through LogUtil.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.lorvoro.nook_client.baselib.utils.LogUtil

internal fun ObserveReconnectError(e: Throwable) {
    LogUtil.e("ChatViewModel", "connectionState flow error: " + e.message, e)
}

/*
 * Sends refreshStatus with status 2 for a phase id through a new UserTaskPersonalApi; any
 * Exception is logged with android Log and swallowed.
 */
package com.lorvoro.nook_client.chatbot.vm

import android.util.Log
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi

internal suspend fun replanTask(pid: String) {
    try {
        val api = HttpRequest.create(UserTaskPersonalApi::class.java)
        // Only the status and phase id are passed positionally, and the response is never
        // inspected.
        api.refreshStatus(2, pid)
    } catch (e: Exception) {
        Log.e("ChatViewModel", "replanTask: refreshStatus(2) failed: " + e.message, e)
    }
}

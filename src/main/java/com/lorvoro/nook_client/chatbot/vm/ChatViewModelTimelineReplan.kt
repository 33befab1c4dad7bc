/*
 * Asks the personal-task API to set the timeline identified by pid to status 2. Any Exception is
 * logged and swallowed rather than rethrown, so callers continue either way.
 */
package com.lorvoro.nook_client.chatbot.vm

import android.util.Log
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi

/**
 * 刷新重做某时间轴的状态（status → 2）。
 */
suspend fun ChatViewModel.refreshReplanStatus(pid: String) {
    try {
        val api = HttpRequest.create(UserTaskPersonalApi::class.java)
        api.refreshStatus(2, pid)
    } catch (e: Exception) {
        Log.e("ChatViewModel", "onTimelineReplan: refreshStatus(2) failed: ${e.message}", e)
    }
}

/*
 * Sends a refreshStatus request with status 1 for the given phase id through a newly created
 * UserTaskPersonalApi, then logs the response code and message; any Exception is logged through
 * LogUtil and swallowed, so callers never see a failure.
 */
package com.lorvoro.nook_client.chatbot.vm

import android.util.Log
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.chatbot.model.TimelineCardData
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi

internal suspend fun acceptTaskByPhaseIdRefresh(
    timelineCard: TimelineCardData,
    pid: String?
) {
    try {
        val api = HttpRequest.create(UserTaskPersonalApi::class.java)
        val s = timelineCard.seriesStartDate
        // A null or whitespace-only seriesStartDate is sent as null instead of the raw text.
        val response = api.refreshStatus(
            status = 1,
            phaseId = pid,
            seriesStartDate = if (s.isNullOrBlank()) null else s
        )
        Log.d(
            "ChatViewModel",
            "acceptTaskByPhaseId: refreshStatus response code=" + response.code +
                ", msg=" + response.message
        )
    } catch (e: Exception) {
        LogUtil.e("ChatViewModel", "acceptTaskByPhaseId failed: " + e.message, e)
    }
}

/*
 * Fetches page 0, size 50, of chat history for ctxId and returns the raw ApiResponse without
 * catching errors.
 */
package com.lorvoro.nook_client.chatbot.vm

import com.google.gson.JsonObject
import com.lorvoro.nook_client.login.data.model.ApiResponse

/** 拉取对话历史的第 0 页（50 条） */
suspend fun ChatViewModel.fetchSkeletonHistory(ctxId: String): ApiResponse<JsonObject> {
    return chatHistoryApi.getHistory(ctxId, 0, 50)
}

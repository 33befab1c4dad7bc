/*
 * Fetches one page of a context's chat history as a raw JSON object, which the caller must parse.
 */
package com.lorvoro.nook_client.chatbot.service

import com.google.gson.JsonObject
import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 聊天记录接口，按 cursor/limit 分页。
 */
interface ChatHistoryApi {

    /**
     * By default this asks for 10 entries starting at cursor 0.
     */
    @GET("api/tasks/agent/chatbox/history")
    suspend fun getHistory(
        @Query("contextId") contextId: String,
        @Query("cursor") cursor: Int = 0,
        @Query("limit") limit: Int = 10
    ): ApiResponse<JsonObject>
}

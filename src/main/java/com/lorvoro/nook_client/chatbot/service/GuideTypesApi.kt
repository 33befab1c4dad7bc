/*
 * Fetches the list of card type settings, each holding a type, mode and prompt.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.GET

/**
 * 卡片类型配置接口。
 */
interface GuideTypesApi {

    @GET("api/tasks/agent/chatbox/guide-types")
    suspend fun getGuideTypes(): ApiResponse<List<GuideTypeItem>>
}

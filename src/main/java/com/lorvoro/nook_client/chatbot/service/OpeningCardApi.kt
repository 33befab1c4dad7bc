/*
 * Fetches today's suggestion list, sending a refresh number that defaults to 0 when the caller
 * gives none.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 开场卡片接口。
 */
interface OpeningCardApi {

    @GET("api/user/suggestions/today")
    suspend fun getTodaySuggestions(
        @Query("refresh") refresh: Long = 0
    ): ApiResponse<List<SuggestionItem>>
}

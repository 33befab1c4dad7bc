/*
 * Sends favorite requests through Retrofit: free content goes as a request body, while a decision
 * card is favorited by its id in the path.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * 收藏接口。
 *
 * 无 id 的内容走 [addFavorite]（POST /api/user/chat-favorites），
 * 决策卡片走 [favoriteDecisionCard]（POST /api/user/decision-cards/{id}/favorite）。
 */
interface ChatFavoriteApi {

    @POST("api/user/chat-favorites")
    suspend fun addFavorite(@Body request: ChatFavoriteRequest): ApiResponse<Any?>

    /**
     * No body is sent here; the id alone selects the card.
     */
    @POST("api/user/decision-cards/{id}/favorite")
    suspend fun favoriteDecisionCard(@Path("id") id: Int): ApiResponse<Any?>
}

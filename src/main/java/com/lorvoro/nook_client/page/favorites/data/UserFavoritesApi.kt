/*
 * Declares the Retrofit endpoints for a user's favorites: listing and counting them, retitling and
 * removing decision-card and chat favorites, and creating, paging, reading and deleting
 * questionnaire favorites. Every method suspends, so it must be called from a coroutine, and every
 * reply comes wrapped in ApiResponse. The questionnaire detail comes back as a raw JsonElement, so
 * the caller has to parse it.
 */
package com.lorvoro.nook_client.page.favorites.data

import com.google.gson.JsonElement
import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface UserFavoritesApi {
    /**
     * The defaults ask for the first page of 20 items, and both values go out as query parameters,
     * e.g. page_number=2&page_size=20.
     */
    @GET("api/user/favorites/page")
    suspend fun getFavoritesPage(
        @Query("page_number") pageNumber: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiResponse<FavoritePageData>

    @GET("api/user/favorites/count")
    suspend fun getFavoritesCount(): ApiResponse<Int>

    /**
     * The id fills the {id} path segment and the new title goes in the request body; the payload
     * is typed Any, so callers get no typed result beyond the wrapper.
     */
    @PUT("api/user/decision-cards/{id}")
    suspend fun updateDecisionCardTitle(
        @Path("id") id: Long,
        @Body request: UpdateDecisionCardTitleRequest,
    ): ApiResponse<Any>

    @PUT("api/user/chat-favorites/{id}")
    suspend fun updateChatFavoriteTitle(
        @Path("id") id: Long,
        @Body request: UpdateChatFavoriteTitleRequest,
    ): ApiResponse<Any>

    // 取消决策卡片收藏
    @DELETE("api/user/decision-cards/{id}/favorite")
    suspend fun deleteDecisionCardFavorite(
        @Path("id") id: Long,
    ): ApiResponse<Any>

    // 删除会话收藏
    @DELETE("api/user/chat-favorites/{id}")
    suspend fun deleteChatFavorite(
        @Path("id") id: Long,
    ): ApiResponse<Any>

    // 创建问卷收藏
    @POST("api/questionnaire/favorites")
    suspend fun createQuestionnaireFavorite(
        @Body request: CreateQuestionnaireFavoriteRequest,
    ): ApiResponse<Long>

    // 获取问卷收藏列表
    @GET("api/questionnaire/favorites/page")
    suspend fun getQuestionnaireFavoritesPage(
        @Query("page_number") pageNumber: Int = 1,
        @Query("page_size") pageSize: Int = 20,
    ): ApiResponse<QuestionnaireFavoritePageData>

    // 获取问卷收藏详情
    @GET("api/questionnaire/favorites/{favoriteId}")
    suspend fun getQuestionnaireFavoriteDetail(
        @Path("favoriteId") favoriteId: Long,
    ): ApiResponse<JsonElement>

    // 删除问卷收藏
    @DELETE("api/questionnaire/favorites/{favoriteId}")
    suspend fun deleteQuestionnaireFavorite(
        @Path("favoriteId") favoriteId: Long,
    ): ApiResponse<String>
}

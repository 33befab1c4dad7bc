/*
 * Retrofit suspend endpoints for the profile and review cards, each wrapped in ApiResponse; the
 * review card paths begin with a slash, so they resolve from the host root, while the profile
 * paths append to the base URL.
 */
package com.lorvoro.nook_client.page.online.data.api

import com.lorvoro.nook_client.history.data.ReviewCardPageData
import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.page.online.data.model.UserProfile

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * 个人信息模块 API
 */
interface ProfileApi {

    @GET("api/users/profile")
    suspend fun getProfile(): ApiResponse<UserProfile>

    /**
     * 本人复习卡总数
     */
    @GET("/api/user/review-cards/count")
    suspend fun getReviewCardsCount(): ApiResponse<Int>

    /**
     * 复习卡分页
     */
    @GET("/api/user/review-cards/page")
    suspend fun getReviewCardsPage(
        @retrofit2.http.Query("page_number") pageNumber: Int = 1,
        @retrofit2.http.Query("page_size") pageSize: Int = 50
    ): ApiResponse<ReviewCardPageData>

    /**
     * The map becomes the JSON body, so a caller can send only the fields it changes.
     */
    @PUT("api/users/profile")
    suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards Any>): ApiResponse<UserProfile>
}

/*
 * Declares Retrofit suspend endpoints for emoji work: a multipart image upload that returns the
 * generated result, plus a paged history list and an info lookup, each mapped to its own response
 * type.
 */
package com.lorvoro.nook_client.page.online.data.api

import okhttp3.MultipartBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Emoji 生成相关 API
 */
interface EmojiGenerateApi {
    
    /**
     * 生成emoji
     * 上传图片，生成emoji表情
     */
    @Multipart
    @POST("api/file/generate/emoji")
    suspend fun generateEmoji(
        @Part image: MultipartBody.Part
    ): EmojiGenerateResponse

    /**
     * Paging defaults to page 0 with 20 items, and both values are sent as query parameters.
     */
    @GET("api/users/emoji/history")
    suspend fun getEmojiHistory(
        @Query("page") page: Int = 0,
        @Query("size") size: Int = 20
    ): EmojiHistoryResponse

    @GET("api/users/emoji/info")
    suspend fun getEmojiInfo(): EmojiInfoResponse
}

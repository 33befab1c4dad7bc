/*
 * Retrofit service for questionnaire favorites: POST sends the create request as a JSON body and
 * returns a Long, while DELETE puts favoriteId into the URL path.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

interface QuestionnaireFavoriteApi {
    @POST("api/questionnaire/favorites")
    suspend fun createFavorite(@Body body: QuestionnaireFavoriteCreateRequest): ApiResponse<Long>

    @DELETE("api/questionnaire/favorites/{favoriteId}")
    suspend fun deleteFavorite(@Path("favoriteId") favoriteId: Long): ApiResponse<String>
}

/*
 * Declares the Retrofit call for today's suggestions; forced reloads send a non-zero refresh
 * value.
 */
package com.lorvoro.nook_client.page.home.goal

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface GoalSuggestionApi {

    @GET("api/user/suggestions/today")
    suspend fun getTodaySuggestions(@Query("refresh") refresh: Long = 0): ApiResponse<List<GoalSuggestionDto>>
}

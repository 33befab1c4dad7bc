/*
 * Retrofit endpoint that fetches one career-direction case by id, sent in a JSON POST body rather
 * than the URL path.
 */
package com.lorvoro.nook_client.page.experience.data

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface CareerDirectionCaseApi {
    @POST("api/career-direction-cases/get-by-id")
    suspend fun getById(@Body body: CareerDirectionCaseGetByIdRequest): ApiResponse<CareerDirectionCaseDto>
}

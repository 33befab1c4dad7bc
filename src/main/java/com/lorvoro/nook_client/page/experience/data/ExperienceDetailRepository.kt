/*
 * Fetches one career direction case by id through an HttpRequest-created API service, returning
 * the raw ApiResponse for callers to unwrap.
 */
package com.lorvoro.nook_client.page.experience.data

import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.login.data.model.ApiResponse

class ExperienceDetailRepository {
    private val api = HttpRequest.create(CareerDirectionCaseApi::class.java)

    suspend fun getCaseById(id: Long): ApiResponse<CareerDirectionCaseDto> =
        api.getById(CareerDirectionCaseGetByIdRequest(id = id))
}

/*
 * Retrofit interface with one suspending GET that fetches the prologue wrapped in ApiResponse.
 */
package com.lorvoro.nook_client.onboarding.newflow.data

import com.lorvoro.nook_client.login.data.model.ApiResponse
import retrofit2.http.GET

interface OnboardingPrologueApi {
    @GET("/api/tasks/agent/prologue/local")
    suspend fun getPrologue(): ApiResponse<PrologueWrapper>
}

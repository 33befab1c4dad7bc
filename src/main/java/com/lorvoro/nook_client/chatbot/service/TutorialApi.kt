/*
 * Declares two Retrofit endpoints: a POST that marks the user's tutorial as done, and a GET that
 * returns whether it is done.
 */
package com.lorvoro.nook_client.chatbot.service

import com.lorvoro.nook_client.login.data.model.ApiResponse

import retrofit2.http.GET
import retrofit2.http.POST

interface TutorialApi {
    @POST("api/user/tutorial/complete")
    suspend fun completeTutorial(): ApiResponse<Any>

    @GET("api/user/tutorial/completed")
    suspend fun isTutorialCompleted(): ApiResponse<Boolean>
}

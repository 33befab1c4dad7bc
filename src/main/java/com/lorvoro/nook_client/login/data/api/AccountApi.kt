package com.lorvoro.nook_client.login.data.api

import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.login.data.model.EmptyData
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * 账号安全 API：退出登录、注销账号。
 */
interface AccountApi {

    /** 退出登录. [authorization] ("Bearer <token>") is read before the session is cleared, which drops the token. */
    @DELETE("api/acc/logout")
    suspend fun logout(@Header("Authorization") authorization: String): ApiResponse<EmptyData>

    /**
     * 注销账号。
     */
    @POST("api/auth/deactivate")
    suspend fun deactivate(@Body body: Map<String, String>): ApiResponse<EmptyData>

    /**
     * 注销账号前发送短信校验码。
     */
    @POST("api/auth/send-deactivate-sms")
    suspend fun sendDeactivateSms(): ApiResponse<EmptyData>
}

package com.lorvoro.nook_client.login.data.api

import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.login.data.model.EmptyData
import com.lorvoro.nook_client.login.data.model.LoginRequest
import com.lorvoro.nook_client.login.data.model.LoginResponse
import com.lorvoro.nook_client.login.data.model.SendSmsRequest
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 登录相关 API：发送短信验证码、登录。
 */
interface LoginApi {

    /**
     * 发送短信验证码。
     */
    @POST("api/auth/send-sms")
    suspend fun sendSmsCode(@Body request: SendSmsRequest): ApiResponse<EmptyData>

    /**
     * 登录（手机号 + 验证码）。成功时 data 含 token / userInfo。
     */
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginResponse>
}

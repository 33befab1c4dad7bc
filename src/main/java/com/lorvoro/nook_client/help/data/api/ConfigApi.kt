/*
 * Retrofit interface with a single suspend call that issues GET api/config/frontend and returns
 * FrontendConfigData wrapped in ApiResponse.
 */
package com.lorvoro.nook_client.help.data.api

import com.lorvoro.nook_client.help.data.model.FrontendConfigData
import com.lorvoro.nook_client.login.data.model.ApiResponse

import retrofit2.http.GET

/** 前端配置接口。 */
interface ConfigApi {

    @GET("api/config/frontend")
    suspend fun getFrontendConfig(): ApiResponse<FrontendConfigData>
}

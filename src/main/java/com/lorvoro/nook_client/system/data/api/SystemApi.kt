/*
 * Retrofit interface whose one suspending GET fetches system version information as a
 * VersionResponse.
 */
package com.lorvoro.nook_client.system.data.api

import com.lorvoro.nook_client.system.data.model.VersionResponse

import retrofit2.http.GET

interface SystemApi {
    /**
     * 获取系统版本信息
     */
    @GET("api/users/system/version")
    suspend fun getVersionInfo(): VersionResponse
}

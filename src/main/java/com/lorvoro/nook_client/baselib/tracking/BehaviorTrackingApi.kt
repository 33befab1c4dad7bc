package com.lorvoro.nook_client.baselib.tracking

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 行为上报接口定义
 *
 * 说明：
 * - 具体 baseUrl 由 HttpRequest 决定
 * - 本接口仅负责上报能力，不负责决定全局 baseUrl
 */
internal interface BehaviorTrackingApi {

    /**
     * 行为上报
     *
     * POST /api/user/behaviors
     */
    @POST("api/user/behaviors")
    fun reportBehavior(@Body body: BehaviorReportBody): Call<BehaviorReportResponse>
}

package com.lorvoro.nook_client.page.online.data.api

import com.lorvoro.nook_client.page.online.data.model.GenUserTalentRequest
import com.lorvoro.nook_client.page.online.data.model.TalentApiResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 用户 Talent 接口
 */
interface TalentApi {

    /** 生成用户 Talent */
    @POST("api/talent/genUserTalent")
    suspend fun genUserTalent(@Body request: GenUserTalentRequest): TalentApiResponse

    /** 查询用户 Talent */
    @GET("api/talent/userTalent")
    suspend fun getUserTalent(): TalentApiResponse
}

/**
 * 更新出生地并重新计算天赋：以只带 addr 的请求调用 [TalentApi.genUserTalent]，服务端据此重算。
 */
suspend fun TalentApi.updateAddrAndCalculate(addr: String): TalentApiResponse =
    genUserTalent(GenUserTalentRequest(addr = addr))

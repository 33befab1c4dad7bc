/*
 * Declares a Retrofit multipart POST that submits a report. It takes two required text parts,
 * three nullable ones that Retrofit leaves out when null, and a list of screenshot parts, which
 * may be empty.
 */
package com.lorvoro.nook_client.report.data

import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.login.data.model.EmptyData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ReportApi {

    /**
     * Suspends the caller until the call finishes; the reply body holds only an EmptyData payload.
     */
    @Multipart
    @POST("api/reports/submit")
    suspend fun submitReport(
        @Part("reportType") reportType: RequestBody,
        @Part("reason") reason: RequestBody,
        @Part("contentId") contentId: RequestBody?,
        @Part("targetUserId") targetUserId: RequestBody?,
        @Part("contentDescription") contentDescription: RequestBody?,
        @Part screenshots: List<MultipartBody.Part>
    ): ApiResponse<EmptyData>
}

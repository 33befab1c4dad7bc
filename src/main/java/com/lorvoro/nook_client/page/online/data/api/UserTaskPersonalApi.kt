/*
 * Declares the client side of the personal-task HTTP endpoints for Retrofit. Each suspend function
 * maps to one request under api/user-tasks-personal: @Path segments are filled from ids, and
 * @Query or @Body supply the rest. Every call returns an ApiResponse wrapper, so callers read
 * status and payload from it rather than from the raw HTTP response. Request bodies are either the
 * data classes in this package or plain string maps, encoded by the converter configured on the
 * Retrofit instance.
 */
package com.lorvoro.nook_client.page.online.data.api

import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskByDate
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskDateRange
import com.lorvoro.nook_client.page.online.data.model.UserTaskPersonalDetail

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every method is suspend, so calls must run inside a coroutine. Retrofit leaves out query
 * parameters passed as null, so refreshStatus sends only status plus whichever of phaseId, planId,
 * reason, taskId and seriesStartDate the caller sets. Endpoints typed ApiResponse<Any?> carry no
 * typed payload, and createManualTask is the only one that returns a Long. deletePersonalTask is a
 * POST to the same path that getTaskDetail reads with GET, and it sends an empty map body unless
 * given one. addFavorite also defaults to an empty body, while deleteFavorite and deletePhase send
 * no body.
 */
interface UserTaskPersonalApi {
    /** GET /api/user-tasks-personal/{taskId} */
    @GET("api/user-tasks-personal/{taskId}")
    suspend fun getTaskDetail(@Path("taskId") taskId: Long): ApiResponse<UserTaskPersonalDetail>

    /** GET /api/user-tasks-personal/by-date?date=... */
    @GET("api/user-tasks-personal/by-date")
    suspend fun getByDate(@Query("date") date: String): ApiResponse<PersonalTaskByDate>

    /** GET /api/user-tasks-personal/date-range */
    @GET("api/user-tasks-personal/date-range")
    suspend fun getDateRange(): ApiResponse<PersonalTaskDateRange>

    /** GET /api/user-tasks-personal/week-stats */
    @GET("api/user-tasks-personal/week-stats")
    suspend fun getWeekStats(): ApiResponse<com.lorvoro.nook_client.page.online.data.model.WeekStatsData>

    /** PUT /api/user-tasks-personal/refresh-status?status=...&reason=... */
    @PUT("api/user-tasks-personal/refresh-status")
    suspend fun refreshStatus(
        @Query("status") status: Int,
        @Query("phaseId") phaseId: String? = null,
        @Query("planId") planId: String? = null,
        @Query("reason") reason: String? = null,
        @Query("taskId") taskId: String? = null,
        @Query("seriesStartDate") seriesStartDate: String? = null
    ): ApiResponse<Any?>

    /** DELETE /api/user-tasks-personal/phase/{phaseId} */
    @DELETE("api/user-tasks-personal/phase/{phaseId}")
    suspend fun deletePhase(@Path("phaseId") phaseId: String): ApiResponse<Any?>

    /** PUT /api/user-tasks-personal/update/{id} */
    @PUT("api/user-tasks-personal/update/{id}")
    suspend fun updateTaskComment(
        @Path("id") id: Long,
        @Body request: com.lorvoro.nook_client.page.online.data.api.UpdateTaskCommentRequest
    ): ApiResponse<Any?>

    /** PUT /api/user-tasks-personal/user-update/{taskId} - 更新任务部分字段 */
    @PUT("api/user-tasks-personal/user-update/{taskId}")
    suspend fun updateUserTaskPersonalPatch(
        @Path("taskId") taskId: Long,
        @Body request: com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalPatchRequest
    ): ApiResponse<Any?>

    /** POST /api/user-tasks-personal/{taskId} - 删除个人任务 */
    @POST("api/user-tasks-personal/{taskId}")
    suspend fun deletePersonalTask(
        @Path("taskId") taskId: Long,
        @Body request: Map<String, String?> = emptyMap()
    ): ApiResponse<Any?>

    /** POST /api/user-tasks-personal/manual - 手动创建个人任务 */
    @POST("api/user-tasks-personal/manual")
    suspend fun createManualTask(
        @Body request: com.lorvoro.nook_client.page.online.data.api.ManualCreatePersonalTaskRequest
    ): ApiResponse<Long>

    /** POST /api/user-tasks-personal/complete - 完成任务 */
    @POST("api/user-tasks-personal/complete")
    suspend fun completeTask(
        @Body request: com.lorvoro.nook_client.page.online.data.api.CompleteTaskRequest
    ): ApiResponse<Any?>

    /** GET /api/user-tasks-personal/past-incomplete - 获取过去未完成任务 */
    @GET("api/user-tasks-personal/past-incomplete")
    suspend fun getPastIncomplete(): ApiResponse<com.lorvoro.nook_client.page.online.data.model.PastIncompleteTasksData>

    /** POST /api/user-tasks-personal/past-incomplete/move-to-today */
    @POST("api/user-tasks-personal/past-incomplete/move-to-today")
    suspend fun movePastIncompleteTasksToToday(
        @Body request: com.lorvoro.nook_client.page.online.data.api.MovePastIncompleteTasksToTodayRequest
    ): ApiResponse<Any?>

    /** POST /api/user-tasks-personal/{taskId}/favorite - 添加收藏 */
    @POST("api/user-tasks-personal/{taskId}/favorite")
    suspend fun addFavorite(
        @Path("taskId") taskId: Long,
        @Body request: Map<String, String> = emptyMap()
    ): ApiResponse<Any?>

    /** DELETE /api/user-tasks-personal/{taskId}/favorite - 取消收藏 */
    @DELETE("api/user-tasks-personal/{taskId}/favorite")
    suspend fun deleteFavorite(@Path("taskId") taskId: Long): ApiResponse<Any?>
}

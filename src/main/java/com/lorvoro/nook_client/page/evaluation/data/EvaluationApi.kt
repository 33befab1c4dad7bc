/*
 * Declares the Retrofit endpoints for questionnaires: listing them, fetching one by ID, submitting
 * answers, and reading a past submission's result. Every call is a suspend function that returns
 * the shared ApiResponse envelope. Submitting and the result lookup both return
 * QuestionnaireResultDto.
 */
package com.lorvoro.nook_client.page.evaluation.data

import com.lorvoro.nook_client.login.data.model.ApiResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface EvaluationApi {

    @GET("api/questionnaire/list")
    suspend fun getQuestionnaireList(): ApiResponse<List<QuestionnaireDto>>

    @GET("api/questionnaire/details/{id}")
    suspend fun getQuestionnaireDetails(@Path("id") questionnaireId: Long): ApiResponse<QuestionnaireDto>

    @POST("api/questionnaire/submit")
    suspend fun submitQuestionnaire(
        @Body body: SubmitQuestionnaireRequest
    ): ApiResponse<QuestionnaireResultDto>

    @GET("api/questionnaire/submission-result/{submissionId}")
    suspend fun getSubmissionResult(@Path("submissionId") submissionId: Long): ApiResponse<QuestionnaireResultDto>
}

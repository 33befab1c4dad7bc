/*
 * Forwards questionnaire calls to services built by HttpRequest. The list, detail, submission and
 * submission-result calls go through EvaluationApi; creating and deleting favorites go through
 * QuestionnaireFavoriteApi; favorite detail goes through UserFavoritesApi. Every method is a
 * suspend pass-through that returns the server's ApiResponse unchanged, so callers handle
 * failures.
 */
package com.lorvoro.nook_client.page.evaluation.data

import android.content.Context
import com.google.gson.JsonElement
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.login.data.model.ApiResponse
import com.lorvoro.nook_client.page.favorites.data.UserFavoritesApi

/**
 * 评估仓储。
 *
 * 当前职责：
 * 1. 获取问卷列表
 * 2. 获取问卷详情
 * 3. 提交问卷
 * 4. 获取最近一次提交结果
 * 5. 问卷收藏的创建、删除与详情查询
 */
class EvaluationRepository(context: Context) {

    /**
     * Each repository instance creates its service proxies once.
     */
    private val api = HttpRequest.create(EvaluationApi::class.java)
    private val favoriteApi = HttpRequest.create(QuestionnaireFavoriteApi::class.java)
    private val userFavoritesApi = HttpRequest.create(UserFavoritesApi::class.java)

    suspend fun getQuestionnaireList(): ApiResponse<List<QuestionnaireDto>> {
        return api.getQuestionnaireList()
    }

    suspend fun getQuestionnaireDetails(questionnaireId: Long): ApiResponse<QuestionnaireDto> {
        return api.getQuestionnaireDetails(questionnaireId)
    }

    suspend fun submitQuestionnaire(body: SubmitQuestionnaireRequest): ApiResponse<QuestionnaireResultDto> {
        return api.submitQuestionnaire(body)
    }

    suspend fun getLatestSubmissionResult(latestSubmissionId: Long): ApiResponse<QuestionnaireResultDto> {
        return api.getSubmissionResult(latestSubmissionId)
    }

    /**
     * Wraps the questionnaire id and the result string into the create request body.
     */
    suspend fun createQuestionnaireFavorite(questionnaireId: Long, result: String): ApiResponse<Long> {
        return favoriteApi.createFavorite(
            QuestionnaireFavoriteCreateRequest(
                questionnaireId = questionnaireId,
                result = result
            )
        )
    }

    suspend fun deleteQuestionnaireFavorite(favoriteId: Long): ApiResponse<String> {
        return favoriteApi.deleteFavorite(favoriteId)
    }

    /**
     * The detail stays a raw JsonElement, so the caller parses its shape.
     */
    suspend fun getFavoriteDetail(favoriteId: Long): ApiResponse<JsonElement> {
        return userFavoritesApi.getQuestionnaireFavoriteDetail(favoriteId)
    }
}

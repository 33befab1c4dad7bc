/*
 * Stores unsubmitted questionnaire answers as JSON in a separate MMKV store for each user, with
 * one key per questionnaire. save turns Int question ids into String keys and stamps the current
 * time and version. load parses the JSON back, deletes the entry if it cannot be parsed or is over
 * thirty days old, and restores the Int keys. Every instance method first reads the current user
 * id from the session and does nothing, or returns null, when that id is zero or negative.
 */
package com.lorvoro.nook_client.page.evaluation.data

import android.content.Context
import com.google.gson.Gson
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.tencent.mmkv.MMKV

// 问卷草稿持久化仓库：按用户维度保存未提交答案。
class EvaluationDraftRepository(private val appContext: Context) {

    companion object {
        private const val CURRENT_VERSION = 1
        // 草稿过期时间设定为 30 天
        private const val DRAFT_EXPIRE_MS = 30L * 24 * 60 * 60 * 1000

        // 删除指定账号绑定的全部草稿。
        fun clearAllForUser(context: Context, userId: Long) {
            if (userId <= 0L) return
            mmkvForUserId(userId)?.clearAll()
        }

        // 草稿按 userId 隔离，确保多账号切换时互不污染。
        private fun mmkvForUserId(userId: Long): MMKV? {
            if (userId <= 0L) return null
            // User 42, for example, maps to the id "evaluation_draft_42"; multi-process mode lets
            // other processes of the app open the same store.
            return MMKV.mmkvWithID(
                "evaluation_draft_$userId",
                MMKV.MULTI_PROCESS_MODE
            )
        }
    }

    private val gson = Gson()

    fun load(questionnaireId: Long): EvaluationDraft? {
        val mmkv = mmkvForUserId(resolveCurrentUserId()) ?: return null
        val raw = mmkv.decodeString(keyForQuestionnaire(questionnaireId), null) ?: return null
        // 反序列化失败时清理该草稿并降级为“无草稿”。
        val stored = runCatching {
            gson.fromJson(raw, StoredEvaluationDraft::class.java)
        }.getOrNull() ?: run {
            mmkv.removeValueForKey(keyForQuestionnaire(questionnaireId))
            return null
        }

        // 检查是否过期
        val currentTime = System.currentTimeMillis()
        // Age counts from the last save, so a draft saved 31 days ago is deleted on read. If the
        // clock was moved backwards, the difference is negative and the draft is kept.
        if (currentTime - stored.updatedAt > DRAFT_EXPIRE_MS) {
            mmkv.removeValueForKey(keyForQuestionnaire(questionnaireId))
            return null
        }

        // 将持久化层字符串 key 还原为业务层 Int questionId，供页面直接使用。
        val answers = stored.answersByQuestionId
            .orEmpty()
            .mapNotNull { (qid, value) ->
                qid.toIntOrNull()?.let { it to value }
            }
            .toMap()
        return EvaluationDraft(
            questionnaireId = stored.questionnaireId,
            answersByQuestionId = answers,
            currentQuestionId = stored.currentQuestionId,
            orderQuestionIds = stored.orderQuestionIds,
            updatedAt = stored.updatedAt,
            version = stored.version,
        )
    }

    fun save(
        questionnaireId: Long,
        answersByQuestionId: Map<Int, Int>,
        currentQuestionId: Int?,
        orderQuestionIds: List<Int>? = null,
    ) {
        val mmkv = mmkvForUserId(resolveCurrentUserId()) ?: return
        val now = System.currentTimeMillis()
        // 统一转成 String key 再持久化。
        val normalizedAnswers = answersByQuestionId.mapKeys { (qid, _) -> qid.toString() }
        val payload = StoredEvaluationDraft(
            questionnaireId = questionnaireId,
            answersByQuestionId = normalizedAnswers,
            currentQuestionId = currentQuestionId,
            orderQuestionIds = orderQuestionIds,
            updatedAt = now,
            version = CURRENT_VERSION,
        )
        // This overwrites any earlier draft for the same questionnaire and user.
        mmkv.encode(keyForQuestionnaire(questionnaireId), gson.toJson(payload))
    }

    fun clear(questionnaireId: Long) {
        val mmkv = mmkvForUserId(resolveCurrentUserId()) ?: return
        mmkv.removeValueForKey(keyForQuestionnaire(questionnaireId))
    }

    /**
     * The id is read on every call, so the repository follows account switches without being
     * recreated.
     */
    private fun resolveCurrentUserId(): Long {
        return UserSessionManager.getUserId(appContext)
    }

    private fun keyForQuestionnaire(questionnaireId: Long): String = "questionnaire_$questionnaireId"
}

/*
 * Routes a tap on an evaluation list item either to the answering screen or to the MBTI result
 * screen. The submission ID decides first, then the questionnaire type. Only an MBTI item that has
 * a positive submission ID and no saved local draft reaches the result screen. The draft check
 * swallows any error and reports no draft.
 */
package com.lorvoro.nook_client.page.evaluation

import android.content.Context

import com.lorvoro.nook_client.page.evaluation.data.EvaluationDraftRepository
import com.lorvoro.nook_client.page.evaluation.data.QuestionnaireKind
import com.lorvoro.nook_client.page.mbti_result.MBTIResultActivity

/**
 * 测评列表点击的统一分发：
 *
 * ```
 *   if latestSubmissionId == null 或 <= 0:
 *       进 EvaluationOptionsActivity（进入答题页）
 *
 *   else: 已有服务器结果
 *       - 按 type 分发：
 *           MBTI -> 本地 draft 还在则进 EvaluationOptionsActivity，
 *                  否则 MBTIResultActivity.start(questionnaireId, submissionId)
 *           SMTI -> EvaluationOptionsActivity
 *           GENERAL -> EvaluationOptionsActivity
 * ```
 */
object QuestionnaireListDispatcher {

    fun handleItemClick(context: Context, item: EvaluationItem) {
        // A null ID becomes 0, so null and non-positive IDs take the same path. For example, null
        // gives 0, which is not above 0, so the options screen opens.
        val submissionId = item.latestSubmissionId ?: 0L
        if (submissionId <= 0L) {
            startOptions(context, item)
            return
        }

        when (QuestionnaireKind.from(item.questionnaireType)) {
            QuestionnaireKind.MBTI -> {
                // 本地还有未继续的草稿则优先进入答题页
                if (hasLocalDraft(context, item.id)) {
                    startOptions(context, item)
                    return
                }
                // Only the questionnaire ID and the positive submission ID are supplied here; the
                // two trailing arguments are passed as null.
                MBTIResultActivity.start(
                    context,
                    item.id,
                    submissionId,
                    null,
                    null
                )
            }
            QuestionnaireKind.GENERAL -> startOptions(context, item)
            QuestionnaireKind.SMTI -> startOptions(context, item)
        }
    }

    private fun startOptions(context: Context, item: EvaluationItem) {
        // This forwards the item's raw latestSubmissionId, which may be null or non-positive, not
        // the 0-defaulted value used for routing.
        EvaluationOptionsActivity.start(
            context,
            item.id,
            item.questionnaireType,
            item.latestSubmissionId
        )
    }

    /**
     * Building the repository with the application context avoids holding the caller's context.
     * Any exception from construction or loading yields false, so for MBTI a failed read falls
     * through to the result screen.
     */
    private fun hasLocalDraft(context: Context, questionnaireId: Long): Boolean = runCatching {
        EvaluationDraftRepository(context.applicationContext).load(questionnaireId) != null
    }.getOrDefault(false)
}

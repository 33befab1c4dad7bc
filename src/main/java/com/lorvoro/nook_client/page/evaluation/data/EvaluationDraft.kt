package com.lorvoro.nook_client.page.evaluation.data

/**
 * 问卷本地草稿
 * @property questionnaireId 问卷 ID
 * @property answersByQuestionId questionId -> 答案值
 * @property currentQuestionId 当前所在题的 questionId
 * @property orderQuestionIds 当前题序列（展平后）
 */
data class EvaluationDraft(
    val questionnaireId: Long,
    val answersByQuestionId: Map<Int, Int>,
    val currentQuestionId: Int?,
    val orderQuestionIds: List<Int>?,
    val updatedAt: Long,
    val version: Int
)

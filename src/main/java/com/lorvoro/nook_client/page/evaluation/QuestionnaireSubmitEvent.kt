package com.lorvoro.nook_client.page.evaluation

/**
 * 问卷提交事件，携带问卷 ID。
 */
data class QuestionnaireSubmitEvent(
    val questionnaireId: Long
)

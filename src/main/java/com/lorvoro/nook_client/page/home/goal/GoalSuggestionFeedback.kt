package com.lorvoro.nook_client.page.home.goal

/**
 * 명언/건의사항 피드백 결과 (인라인 힌트와 토스트 문자열 리소스).
 */
internal data class GoalSuggestionFeedback(
    val inlineHintResId: Int? = null,
    val toastResId: Int? = null
)

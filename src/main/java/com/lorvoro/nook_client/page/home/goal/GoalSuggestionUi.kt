package com.lorvoro.nook_client.page.home.goal

/**
 * 홈 화면용 명언/건의사항 한 건 (subtitle 기본값 "ADVICE").
 */
data class GoalSuggestionUi(
    val id: Long,
    val icon: String,
    val title: String,
    val subtitle: String = "ADVICE"
)

package com.lorvoro.nook_client.page.home.goal

import kotlin.collections.emptyList

/**
 * 目标规划页 UI 状态。
 *
 * @property loading 是否加载中
 * @property suggestions 建议项列表
 * @property suggestionHintResId 建议提示文案的字符串资源 ID，可为空
 */
data class GoalPlanUiState(
    val loading: Boolean = false,
    val suggestions: List<GoalSuggestionUi> = emptyList(),
    val suggestionHintResId: Int? = null,
)

package com.lorvoro.nook_client.page.profile

import com.lorvoro.nook_client.page.online.data.model.UserProfile

/**
 * 用户资料页面 UI 状态
 */
data class UserProfileUiState(
    val isLoading: Boolean = false,
    val userProfile: UserProfile? = null,
    val weekChartData: List<Float> = emptyList(),
    val reviewCardsCount: Int? = null,
    val favoritesCount: Int? = null,
    val avatarCacheKey: Long = 0L
)

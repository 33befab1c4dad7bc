package com.lorvoro.nook_client.page.home.taskdetail

/** 收藏操作事件 */
data class FavoriteEvent(val success: Boolean, val isFavorited: Boolean, val message: String? = null)

package com.lorvoro.nook_client.square

/**
 * 领域 Item 数据模型
 */
data class RealmItemKt(
    val id: Long,
    val name: String,
    val desc: String? = null,
    val iconUrl: String? = null,
    val isHot: Boolean = false,
    val heat: String? = null
)

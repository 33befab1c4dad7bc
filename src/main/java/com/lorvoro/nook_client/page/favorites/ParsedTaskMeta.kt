package com.lorvoro.nook_client.page.favorites

/**
 * 任务元信息：预计时间/能量/社交
 */
internal data class ParsedTaskMeta(
    val expectedTime: String?,
    val energy: String?,
    val social: String?,
)

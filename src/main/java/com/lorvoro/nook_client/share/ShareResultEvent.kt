package com.lorvoro.nook_client.share

/**
 * 分享结果事件。
 *
 * [sourceTag] 用于标识分享来源，多实例并存时调用方可据此过滤。传 null 表示未区分。
 */
data class ShareResultEvent(
    val platform: SharePlatform,
    val type: ShareContentType,
    val result: ShareResult,
    val sourceTag: Any? = null,
)

package com.lorvoro.nook_client.baselib.tracking

/**
 * 行为上报响应体。
 */
data class BehaviorReportResponse(
    /** 状态码：200=成功 */
    val code: Int,
    /** 结果说明 */
    val message: String? = null,
    /** 服务时间戳 */
    val timestamp: Long? = null,
)

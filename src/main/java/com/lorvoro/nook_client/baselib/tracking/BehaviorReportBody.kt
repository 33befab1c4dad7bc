package com.lorvoro.nook_client.baselib.tracking

/**
 * 行为上报请求体。
 */
data class BehaviorReportBody(
    /** 行为时间 格式 yyyy/MM/dd HH:mm:ss */
    val time: String,
    /** 业务场景英文标识 */
    val scene: String,
    /** 场景描述 */
    val sceneDesc: String,
    /** 用户操作项英文标识 */
    val action: String,
    /** 操作描述 */
    val actionDesc: String,
    /** 结果码 */
    val resultCode: String,
    /** 结果描述 */
    val resultDesc: String,
    /** API接口目的英文标识 */
    val purpose: String,
    /** 接口描述 */
    val purposeDesc: String,
    val context: Map<String, Any?>? = null,
    val contextDesc: String? = null,
)

package com.lorvoro.nook_client.baselib.tracking

/**
 * 单条行为埋点事件载体。
 *
 * `time` 为已格式化的业务时间字符串。`context` 为可选的附加字段。
 *
 * [vendorEventNameOverride]：仅用于第三方行为分析的事件名。为 null 时默认由
 * `scene+action` 生成（见 [toVendorDispatch]）。
 */
data class TrackingPayload(
    val time: String,
    val userId: String,
    val scene: String,
    val sceneDesc: String,
    val action: String,
    val actionDesc: String,
    val resultCode: String,
    val resultDesc: String,
    val purpose: String,
    val purposeDesc: String,
    val context: Map<String, Any?>? = null,
    val contextDesc: String? = null,
    val vendorEventNameOverride: String? = null,
    /**
     * 是否同时分发给第三方行为分析集成；默认 false。
     */
    val dispatchToThirdPartyVendors: Boolean = false,
)

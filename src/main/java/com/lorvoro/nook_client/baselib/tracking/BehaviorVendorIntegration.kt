package com.lorvoro.nook_client.baselib.tracking

/**
 * 每个接入方开发一个 [BehaviorVendorIntegration] 实现，在应用初始化时于 [TrackerConfig] 中
 * 注册有序列表
 */
interface BehaviorVendorIntegration {
    /** 该行为数据供应商是否已完成初始化 */
    fun isVendorReady(): Boolean

    /**
     * 行为信息转发给供应商
     *
     * 参数形式匹配供应商的 Track Data 入参
     * 例：神策： track(String eventName, JSONObject properties)
     */
    fun onTrackDispatched(eventName: String, properties: Map<String, Any?>)

    /** 开发调试模式开关，可用于在 RELEASE 包中打印 DEBUG 日志 */
    fun setVendorDebugModeEnabled(enabled: Boolean) {
        // 默认空实现
    }
}

/*
 * Public facade that forwards every call to BehaviorTracker. Both track variants build their
 * payload from a name and a parameter map through trackingPayloadForNamedTrack and differ only in
 * the vendor flag. track goes to the HTTP endpoint, while trackWithThirdPartyVendors and the
 * Map.track shorthand go only to registered vendors.
 */
package com.lorvoro.nook_client.baselib.tracking

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 行为上报统一入口 Tracker。
 * 需在 [TrackerConfig.userIdProvider] 中提供当前用户 ID；未登录时由 [TrackerConfig.userIdProvider] 决定
 */
object Tracker {

    fun init(config: TrackerConfig) {
        BehaviorTracker.init(config)
    }

    fun isInitialized(): Boolean = BehaviorTracker.isInitialized()

    fun setEnabled(enabled: Boolean) {
        BehaviorTracker.setEnabled(enabled)
    }

    fun setVendorDebugModeEnabled(enabled: Boolean) {
        BehaviorTracker.setVendorDebugModeEnabled(enabled)
    }

    /**
     * 行为信息上传至本行为上传接口。
     */
    @JvmStatic
    @JvmOverloads
    fun track(
        trackName: String,
        trackParams: Map<String, Any?> = emptyMap(),
    ) {
        // false picks the HTTP route. The event is still dropped if the tracker is uninitialized
        // or disabled.
        trackNamedInternal(trackName, trackParams, false)
    }

    /**
     * 行为信息上传到第三方行为上传接口
     *
     * 不运行 HTTP。须在 [TrackerConfig] 中注册供应商转发。
     */
    @JvmStatic
    @JvmOverloads
    fun trackWithThirdPartyVendors(
        trackName: String,
        trackParams: Map<String, Any?> = emptyMap(),
    ) {
        trackNamedInternal(trackName, trackParams, true)
    }

    private fun trackNamedInternal(
        trackName: String,
        trackParams: Map<String, Any?>,
        dispatchToThirdPartyVendors: Boolean,
    ) {
        // The lambda runs only after BehaviorTracker passes its init and enabled checks, so no
        // payload is built for dropped events.
        BehaviorTracker.trackPayload { userId, timeStr ->
            trackingPayloadForNamedTrack(
                trackName = trackName,
                trackParams = trackParams,
                userId = userId,
                timeStr = timeStr,
                dispatchToThirdPartyVendors = dispatchToThirdPartyVendors,
            )
        }
    }

    /**
     * 行为信息转发给第三方供应商。
     *
     * 使用示例：
     *   mapOf("key1" to "value1", "key2" to 2).track("eventName")
     */
    fun Map<String, Any?>.track(trackName: String) {
        // Takes the vendor route, not HTTP, even though it shares the name track.
        trackWithThirdPartyVendors(trackName, this)
    }
}

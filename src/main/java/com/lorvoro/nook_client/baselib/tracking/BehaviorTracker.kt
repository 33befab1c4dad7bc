/*
 * Holds the tracker's single runtime state and sends each event either to the backend behavior
 * endpoint over HTTP or to the registered vendor integrations, never both. Until init creates the
 * runtime, every track call is logged and dropped. trackPayload reads the user id and current time
 * from the runtime, lets the caller build the payload, then picks the route from the payload's
 * flag. Each vendor call is wrapped separately, so one failing integration does not stop the
 * others.
 */
package com.lorvoro.nook_client.baselib.tracking

import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.network.request
import com.lorvoro.nook_client.baselib.utils.LogUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 行为上报实现。
 * - 若 [TrackingPayload.dispatchToThirdPartyVendors] 为 false，直接通过内部传输上报。
 * - 若为 true，仅转发给 [TrackerConfig.behaviorVendors]（不执行 HTTP）；无 Adapter 时丢弃并打日志。
 */
internal object BehaviorTracker {
    private const val TAG = "Tracker"

    private val behaviorApi: BehaviorTrackingApi by lazy {
        HttpRequest.create(BehaviorTrackingApi::class.java)
    }

    /**
     * Null until init; a later init replaces it wholesale with a runtime built from the new
     * config.
     */
    private var runtime: TrackerRuntime? = null

    // 时间格式：yyyy/MM/dd HH:mm:ss（如：2023/11/01 14:30:00）
    private val timeFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)
    }

    fun init(config: TrackerConfig) {
        runtime = TrackerRuntime(config)
    }

    fun isInitialized(): Boolean = runtime != null

    fun setEnabled(enabled: Boolean) {
        // Before init this does nothing, because the safe call skips a null runtime.
        runtime?.enabled = enabled
    }

    /**
     * 将调试模式开关转发给各行为供应商，单个供应商失败只记日志。
     */
    fun setVendorDebugModeEnabled(enabled: Boolean) {
        val rt = runtime ?: return
        for (vendor in rt.behaviorVendors) {
            runCatching { vendor.setVendorDebugModeEnabled(enabled) }
                .onFailure { t -> LogUtil.e(TAG, "behaviorVendor setVendorDebugModeEnabled failed", t) }
        }
    }

    /**
     * 内部统一入口：构建 [TrackingPayload] 后按 dispatchToThirdPartyVendors 内部传输或供应商分发。
     */
    fun trackPayload(build: (userId: String, timeStr: String) -> TrackingPayload) {
        val rt = runtime
        if (rt == null) {
            LogUtil.w(TAG, "track called before init")
            return
        }
        if (!rt.enabled) {
            LogUtil.d(TAG, "skip track: tracker disabled")
            return
        }

        // A whitespace-only id such as "  " becomes an empty string.
        val userId = rt.userIdProvider().ifBlank { "" }
        val timeStr = timeFormatter.format(Date(rt.clock.nowMillis()))
        // The builder gets the resolved id and the formatted time, for example 2023/11/01
        // 14:30:00.
        val payload = build(userId, timeStr)

        if (payload.dispatchToThirdPartyVendors) {
            if (rt.behaviorVendors.isEmpty()) {
                LogUtil.d(TAG, "skip track: thirdParty-only payload but no behaviorVendors")
                return
            }
            // The payload is split into an event id and a property map, and the same pair is
            // passed to every vendor in list order.
            val (eventId, properties) = payload.toVendorDispatch()
            rt.behaviorVendors.forEach { vendor ->
                runCatching { vendor.onTrackDispatched(eventId, properties) }
                    .onFailure { t -> LogUtil.e(TAG, "behaviorVendor dispatch failed", t) }
            }
            return
        }

        val body = payload.toReportBody()
        LogUtil.d(TAG, "📊 behavior upload: $payload")

        // The callback only logs. A null response counts as a failure and only code 200 counts as
        // accepted, so code 401, for example, is logged as rejected.
        behaviorApi.reportBehavior(body).request { response ->
            if (response == null) {
                LogUtil.w(TAG, "behavior upload failed: no response")
            } else {
                val ok = response.code == 200
                if (ok) {
                    LogUtil.d(TAG, "behavior upload ok: ${response.message}")
                } else {
                    LogUtil.w(TAG, "behavior upload rejected: code=${response.code} msg=${response.message}")
                }
            }
        }
    }
}

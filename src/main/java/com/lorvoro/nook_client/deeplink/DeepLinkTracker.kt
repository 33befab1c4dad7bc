/*
 * Writes a logcat line and a Tracker event at two points in a deep link's life, receipt and
 * consumption, using the request's own fields as event properties.
 */
package com.lorvoro.nook_client.deeplink

import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.LogUtil

/**
 * DeepLink 全链路埋点 + logcat
 *
 * 事件：
 *  - deeplink_received · URI 进入
 *  - deeplink_consumed · 消费并派发到目标页
 */
object DeepLinkTracker {

    private const val TAG = "DeepLinkTracker"

    fun trackReceived(req: DeepLinkRequest) {
        LogUtil.i(
            TAG,
            "[DeepLink] received action=${req.action} entry=${req.entry} uri=${req.rawUri}"
        )
        // Tracking errors are swallowed so a failing Tracker does not propagate to the caller; the
        // log line above is written first either way.
        runCatching {
            Tracker.track(
                "deeplink_received",
                mapOf(
                    "action" to req.action,
                    "entry" to req.entry,
                    "raw_uri" to req.rawUri,
                    "require_login" to req.requireLogin
                )
            )
        }
    }

    fun trackConsumed(req: DeepLinkRequest) {
        // Measured from the stored receive time, e.g. received at 10,000 and consumed at 13,500
        // gives 3500 ms.
        val latencyMs = System.currentTimeMillis() - req.receivedAtMillis
        LogUtil.i(
            TAG,
            "[DeepLink] consumed action=${req.action} entry=${req.entry} latency=${latencyMs}ms"
        )
        runCatching {
            Tracker.track(
                "deeplink_consumed",
                mapOf(
                    "action" to req.action,
                    "entry" to req.entry,
                    "raw_uri" to req.rawUri,
                    "latency_ms" to latencyMs
                )
            )
        }
    }
}

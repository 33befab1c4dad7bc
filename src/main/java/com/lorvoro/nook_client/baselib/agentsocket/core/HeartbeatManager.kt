/*
 * Keeps a socket alive by sending a ping WsMessage through the injected sendFn every interval on
 * the caller's scope, counting consecutive send failures. start restarts the loop and resets
 * counters; when failures reach the threshold the loop stops itself and fires onConnectionDead.
 */
package com.lorvoro.nook_client.baselib.agentsocket.core

import com.lorvoro.nook_client.baselib.agentsocket.models.WsMessage
import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 心跳管理器 — 定期发送 ping 消息保持连接活跃。
 *
 * 连续发送失败 [maxConsecutiveFailures] 次后判定连接死亡。
 */
class HeartbeatManager(
    private val scope: CoroutineScope,
    private val sendFn: (WsMessage) -> Boolean,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val maxConsecutiveFailures: Int = DEFAULT_MAX_CONSECUTIVE_FAILURES
) {
    companion object {
        private const val TAG = "Heartbeat"
        private const val DEFAULT_INTERVAL_MS = 30_000L
        private const val DEFAULT_MAX_CONSECUTIVE_FAILURES = 3
    }

    private var heartbeatJob: Job? = null
    private var consecutiveFailures = 0
    private var pingCount = 0L

    /** 连接判死回调 — 连续失败达到阈值时调用 */
    var onConnectionDead: (() -> Unit)? = null

    /** 启动心跳。如果已在运行则先停止 */
    fun start() {
        stop()
        pingCount = 0L
        consecutiveFailures = 0
        Logger.i(TAG, "Heartbeat STARTED (interval=${intervalMs / 1000}s)")
        heartbeatJob = scope.launch {
            while (true) {
                // The delay comes first, so the first ping goes out one interval after start, e.g.
                // 30 s with the defaults.
                delay(intervalMs)
                sendPing()
            }
        }
    }

    /** 停止心跳 */
    fun stop() {
        // Logging only when a job exists keeps repeated stop calls, including the one inside
        // start, quiet.
        if (heartbeatJob != null) {
            Logger.i(TAG, "Heartbeat STOPPED (sent $pingCount pings)")
        }
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    private fun sendPing() {
        pingCount++
        val message = WsMessage("ping")
        val success = sendFn(message)
        if (success) {
            consecutiveFailures = 0
            Logger.d(TAG, "Ping #$pingCount sent")
        } else {
            // With the default threshold 3, three failed pings in a row make the third hit 3: stop
            // cancels this very loop, then onConnectionDead runs; any success in between resets
            // the count to 0.
            consecutiveFailures++
            if (consecutiveFailures >= maxConsecutiveFailures) {
                Logger.e(TAG, "Ping #$pingCount FAILED ($consecutiveFailures consecutive failures, connection is dead)")
                stop()
                onConnectionDead?.invoke()
            } else {
                Logger.w(TAG, "Ping #$pingCount FAILED to send (consecutiveFailures=$consecutiveFailures)")
            }
        }
    }
}

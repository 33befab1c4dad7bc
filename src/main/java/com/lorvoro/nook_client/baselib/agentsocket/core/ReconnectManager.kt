/*
 * Schedules reconnect attempts with capped exponential backoff on the given scope, calling the
 * suspend onReconnect with the attempt number after each delay. The owner calls scheduleReconnect
 * after each failure and reset after a success; once the counter reaches maxRetries, scheduling
 * calls onGiveUp instead. cancel blocks scheduling until enable, which also zeroes the counter.
 */
package com.lorvoro.nook_client.baselib.agentsocket.core

import com.lorvoro.nook_client.baselib.agentsocket.support.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.random.Random

/**
 * 重连管理器 — 指数退避 + 抖动。
 *
 * 延迟：baseDelay * 2^n（n 最大为 5）加 0–1000ms 随机抖动，总延迟上限 maxDelay。
 * 最多重试 [maxRetries] 次（默认 8 次）。
 */
class ReconnectManager(
    private val scope: CoroutineScope,
    private val maxRetries: Int = DEFAULT_MAX_RETRIES,
    private val baseDelayMs: Long = DEFAULT_BASE_DELAY_MS,
    private val maxDelayMs: Long = DEFAULT_MAX_DELAY_MS
) {
    companion object {
        private const val TAG = "Reconnect"
        private const val DEFAULT_MAX_RETRIES = 8
        private const val DEFAULT_BASE_DELAY_MS = 3_000L
        private const val DEFAULT_MAX_DELAY_MS = 60_000L
    }

    private var retryCount = 0
    private var reconnectJob: Job? = null
    private var enabled = true

    /** 重连回调，传入当前重试次数（从 1 开始） */
    var onReconnect: (suspend (attempt: Int) -> Unit)? = null

    /** 重连耗尽回调 — 所有重试失败后调用 */
    var onGiveUp: ((attempts: Int) -> Unit)? = null

    /** 调度重连。已禁用时忽略；达到最大次数时回调 onGiveUp；已有待执行的重连会被取消并重新调度 */
    fun scheduleReconnect() {
        if (!enabled) {
            Logger.d(TAG, "Reconnect disabled, skipping")
            return
        }
        // Each call past the limit invokes onGiveUp again, since reaching the limit does not
        // disable further calls.
        if (retryCount >= maxRetries) {
            Logger.e(TAG, "Max retries reached ($retryCount/$maxRetries), GIVING UP")
            onGiveUp?.invoke(retryCount)
            return
        }

        retryCount++
        val delay = calculateDelay(retryCount)
        Logger.i(TAG, "Scheduling reconnect #$retryCount/$maxRetries in ${delay}ms")

        // Cancelling first keeps at most one pending attempt even if this is called twice before
        // the delay ends, though retryCount still rises on each call.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delay)
            Logger.i(TAG, "Executing reconnect #$retryCount/$maxRetries")
            onReconnect?.invoke(retryCount)
        }
    }

    /** 重置重试计数器（连接成功后调用） */
    fun reset() {
        if (retryCount > 0) {
            Logger.i(TAG, "Reset reconnect counter (was $retryCount)")
        }
        retryCount = 0
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /** 取消待执行的重连并禁用重连 */
    fun cancel() {
        Logger.i(TAG, "Reconnect CANCELLED")
        enabled = false
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /** 重新启用（允许再次调度） */
    fun enable() {
        Logger.d(TAG, "Reconnect ENABLED")
        enabled = true
        retryCount = 0
    }

    private fun calculateDelay(attempt: Int): Long {
        // 指数退避: baseDelay * 2^(attempt-1)
        val exponential = baseDelayMs * (1L shl minOf(attempt - 1, 5))
        // 抖动 0–1000ms，避免多客户端同步重试
        val jitter = Random.nextLong(0, 1000)
        // 加上抖动后的总延迟上限 maxDelay
        return minOf(exponential + jitter, maxDelayMs)
    }
}

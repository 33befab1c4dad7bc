package com.lorvoro.nook_client.baselib.tracking

/**
 * 本地业务字段 `time` 的时间源。
 *
 * 若需其它时间源，请实现此接口后写入 [TrackerConfig.clock]。
 */
fun interface TrackingClock {
    fun nowMillis(): Long
}

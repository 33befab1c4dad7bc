/*
 * Keeps one CustomerServiceQrCode for the whole process with a ten-minute lifetime. put stores the
 * value and records the time, and get returns the value only while that time is still fresh.
 */
package com.lorvoro.nook_client.help.data

import com.lorvoro.nook_client.help.data.model.CustomerServiceQrCode

/**
 * 帮助中心二维码缓存，写入后 10 分钟内有效，过期后 get 返回 null。
 */
internal object HelpConfigCache {
    /**
     * 10 × 60 × 1000 = 600,000 ms.
     */
    private const val CACHE_VALID_MS = 10 * 60 * 1000L

    @Volatile
    private var cached: CustomerServiceQrCode? = null

    @Volatile
    private var lastFetchTime: Long = 0L

    fun get(): CustomerServiceQrCode? {
        // Before any put, lastFetchTime is 0, so the gap exceeds the limit and get returns null.
        // At exactly 600,000 ms the value is still returned, because the test is strictly
        // greater-than.
        if (System.currentTimeMillis() - lastFetchTime > CACHE_VALID_MS) return null
        return cached
    }

    /**
     * put(null) also restarts the clock, and get then returns the stored null.
     */
    fun put(config: CustomerServiceQrCode?) {
        cached = config
        lastFetchTime = System.currentTimeMillis()
    }
}

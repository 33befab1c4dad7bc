/*
 * Keeps the settings header's avatar URL in memory, with the user id it was fetched for, a cache
 * key and a refetch flag. readCache returns the URL and key only while the logged-in user matches
 * the recorded user and no refetch is pending. markStale and clear make the next read miss.
 * recordSuccess stores a fetched result and clears the flag.
 */
package com.lorvoro.nook_client.settings

import android.content.Context
import com.lorvoro.nook_client.login.session.UserSessionManager

/**
 * 设置页顶部头像展示 URL 缓存（内存）。
 * - 同账号下 **display** 地址有效且未标记需刷新时，[readCache] 直接返回缓存。
 * - [markStale] 标记缓存需重新拉取。
 * - [recordSuccess] 写入缓存，并记录当前登录用户。
 */
object SettingsHeaderAvatarCache {

    /**
     * -1 means no user has been recorded, so readCache misses until recordSuccess runs.
     */
    @Volatile private var cachedUserId: Long = -1L
    @Volatile private var displayBaseUrl: String? = null
    @Volatile private var cacheKey: Long = 0L
    @Volatile private var needsRefetch: Boolean = true

    fun markStale() {
        needsRefetch = true
    }

    fun clear() {
        cachedUserId = -1L
        displayBaseUrl = null
        cacheKey = 0L
        needsRefetch = true
    }

    /**
     * 返回应展示的 **baseUrl** 与 **cacheKey**。
     * 已登录、同账号、无需刷新且有有效 URL 时返回缓存，否则返回 null。
     */
    fun readCache(context: Context): Pair<String, Long>? {
        if (!UserSessionManager.isLoggedIn(context)) return null
        val uid = UserSessionManager.getUserId(context)
        if (uid != cachedUserId) return null
        if (needsRefetch) return null
        val url = displayBaseUrl?.takeIf { it.isNotBlank() } ?: return null
        return url to cacheKey
    }

    /**
     * 接口成功后调用。**newDisplay** 为空或空白表示无展示地址，会清空展示 URL。
     * 用户 id 变化或 URL 变化时生成新的 **cacheKey**；同账号且 URL 未变时 **cacheKey** 沿用旧值。
     */
    fun recordSuccess(context: Context, newDisplay: String?) {
        val uid = UserSessionManager.getUserId(context)
        val oldTrim = displayBaseUrl?.takeIf { it.isNotBlank() }
        // 换了账号时不沿用旧地址
        val previous = if (uid == cachedUserId) oldTrim else null
        // Example: the same user has URL "a" stored with key K. A new "a" keeps K, a new "b" gets
        // the current millis, and a null or blank value gives 0. A previously zero key is
        // re-stamped even when the URL is unchanged.
        val key: Long = when {
            newDisplay == null || newDisplay.isBlank() -> 0L
            newDisplay != previous -> System.currentTimeMillis()
            else -> if (cacheKey == 0L) System.currentTimeMillis() else cacheKey
        }
        cachedUserId = uid
        displayBaseUrl = if (newDisplay.isNullOrBlank()) null else newDisplay
        cacheKey = key
        needsRefetch = false
    }
}

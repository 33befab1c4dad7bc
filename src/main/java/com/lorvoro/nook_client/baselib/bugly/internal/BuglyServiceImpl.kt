/*
 * Adapts BuglyServiceType onto the Bugly CrashReport and BuglyLog APIs. start must run first: it
 * keeps the application context and the crash-extras provider, builds a UserStrategy from the
 * config and initialises the SDK. Until then, most setters return without reaching the SDK. User
 * data is written to a lock-guarded local map before it is sent, so allUserData answers from that
 * map instead of the SDK. Apart from initCrashReport and testCrash, SDK calls run inside
 * runCatching, and their failures are only logged.
 */
package com.lorvoro.nook_client.baselib.bugly.internal

import android.content.Context
import com.lorvoro.nook_client.baselib.bugly.BuglyLogLevel
import com.lorvoro.nook_client.baselib.bugly.BuglyServiceType
import com.lorvoro.nook_client.baselib.bugly.BuglyStartupConfig
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 行为说明：[BuglyServiceType] 的真实实现，封装腾讯 Bugly crash-reporting 框架调用。
 * 输出：调用转译为腾讯 SDK 的对应方法
 *
 * 设计：
 * - 内部维护 [userDataCache]（LinkedHashMap + ReentrantLock），让 [allUserData] 能返回本地快照。
 * - 日志由 [BuglyLogLevel] 决定：VERBOSE/DEBUG/INFO/WARNING/ERROR 同时写 LogUtil + BuglyLog；SILENT 都不输出。
 * - start 之后的腾讯 SDK 调用都加 try/catch + [LogUtil]，失败只记日志不抛出。
 */
internal class BuglyServiceImpl : BuglyServiceType {

    /**
     * Volatile so a start on one thread is seen by others. It is set only at the end of start,
     * after initCrashReport has returned.
     */
    @Volatile
    override var isStarted: Boolean = false
        private set

    /** Context 缓存（CrashReport 需要带 context 的 API；start 时赋值）。 */
    @Volatile
    private var appContext: Context? = null

    /** crashExtrasProvider 缓存——start 时赋值。 */
    private var crashExtrasProvider: (() -> Map<String, String>)? = null

    /** userData 本地快照。 */
    private val userDataCache: LinkedHashMap<String, String> = LinkedHashMap()
    /**
     * Guards every read and write of userDataCache, so allUserData never copies the map in the
     * middle of a put or remove.
     */
    private val cacheLock: ReentrantLock = ReentrantLock()

    override fun start(context: Context, config: BuglyStartupConfig) {
        // A second call returns here, so the first config's appId, channel and crash-extras
        // provider stay in effect.
        if (isStarted) return
        // Only the application context is kept, so a passed Activity is not held for the life of
        // this service.
        val appCtx = context.applicationContext
        appContext = appCtx
        crashExtrasProvider = config.crashExtrasProvider

        // A null channel, version or deviceId leaves that field unset in the strategy. Later
        // changes go through setAppChannel, setAppVersion and setDeviceId.
        val strategy = CrashReport.UserStrategy(appCtx).apply {
            config.channel?.let { setAppChannel(it) }
            config.version?.let { setAppVersion(it) }
            config.deviceId?.let { setDeviceID(it) }
            // 当前进程作为上报进程
            setUploadProcess(true)
            // 崩溃发生时附加 crashExtrasProvider 提供的额外信息
            setCrashHandleCallback(object : CrashReport.CrashHandleCallback() {
                override fun onCrashHandleStart(
                    crashType: Int,
                    errorType: String?,
                    errorMessage: String?,
                    errorStack: String?
                ): MutableMap<String, String>? {
                    // The provider field is read when a crash is handled, not when the callback is
                    // built. If it is null or throws, an empty map is returned so crash handling
                    // continues without extras.
                    val provider = crashExtrasProvider ?: return mutableMapOf()
                    return runCatching { provider().toMutableMap() }.getOrElse { mutableMapOf() }
                }
            })
        }

        // Not inside runCatching, so an exception here leaves start, and isStarted stays false.
        CrashReport.initCrashReport(
            appCtx,
            config.appId,
            config.debugMode,
            strategy
        )

        // 开发设备标记 + 全线程堆栈归集——初始化时一次性配置
        runCatching {
            // Both calls share one runCatching, so if the first throws, the all-thread-stack
            // setting is skipped as well; start still finishes.
            CrashReport.setIsDevelopmentDevice(appCtx, config.isDevelopmentDevice)
            CrashReport.setAllThreadStackEnable(appCtx, config.enableAllThreadStack, true)
        }.onFailure { LogUtil.e(TAG, "apply extra config failed", it) }

        isStarted = true
        LogUtil.i(TAG, "Bugly SDK initialized, appId=${config.appId}, channel=${config.channel}")
    }

    override fun setUserId(userId: String?) {
        // Null is sent as an empty string. Unlike the other setters, this one does not wait for
        // appContext.
        runCatching { CrashReport.setUserId(userId ?: "") }.onFailure { LogUtil.e(TAG, "setUserId failed", it) }
    }

    override fun setUserTag(tag: Int) {
        val ctx = appContext ?: return
        // Negative tags are clamped, for example -5 becomes 0 while 12 stays 12.
        runCatching { CrashReport.setUserSceneTag(ctx, tag.coerceAtLeast(0)) }
            .onFailure { LogUtil.e(TAG, "setUserTag failed", it) }
    }

    override fun putUserData(key: String, value: String) {
        // Cached before the context check. A call made before start therefore shows in allUserData
        // but is never sent to the SDK, since start does not replay the cache.
        cacheLock.withLock { userDataCache[key] = value }
        val ctx = appContext ?: return
        runCatching { CrashReport.putUserData(ctx, key, value) }
            .onFailure { LogUtil.e(TAG, "putUserData failed", it) }
    }

    override fun removeUserData(key: String) {
        cacheLock.withLock { userDataCache.remove(key) }
        val ctx = appContext ?: return
        runCatching { CrashReport.removeUserData(ctx, key) }
            .onFailure { LogUtil.e(TAG, "removeUserData failed", it) }
    }

    override val allUserData: Map<String, String>
        get() = cacheLock.withLock {
            // A fresh copy made under the lock, in insertion order: putting a, b, then a again
            // gives a, b. Later puts do not change a snapshot already returned.
            LinkedHashMap(userDataCache)
        }

    override fun report(throwable: Throwable, extras: Map<String, String>?) {
        // Extras are stored as user data, so they stay attached to later reports until
        // removeUserData is called.
        applyExtras(extras)
        runCatching { CrashReport.postCatchedException(throwable) }
            .onFailure { LogUtil.e(TAG, "report(throwable) failed", it) }
    }

    override fun uploadException(type: String, message: String, detail: String, extras: Map<String, String>?) {
        applyExtras(extras)
        // For example, type "Pay", message "timeout" and detail "code=3" give the message "[Pay]
        // timeout\ncode=3". The stack trace is captured here, inside uploadException.
        val business = BuglyBusinessException(type, message, detail)
        runCatching { CrashReport.postCatchedException(business) }
            .onFailure { LogUtil.e(TAG, "uploadException failed", it) }
    }

    override fun log(message: String, tag: String?, level: BuglyLogLevel) {
        // Used when no tag is passed.
        val logTag = tag ?: DEFAULT_LOG_TAG
        // (1) 本地 LogUtil 输出
        when (level) {
            BuglyLogLevel.VERBOSE -> LogUtil.v(logTag, message)
            BuglyLogLevel.DEBUG -> LogUtil.d(logTag, message)
            BuglyLogLevel.INFO -> LogUtil.i(logTag, message)
            BuglyLogLevel.WARNING -> LogUtil.w(logTag, message)
            BuglyLogLevel.ERROR -> LogUtil.e(logTag, message)
            // SILENT writes nothing. The LogUtil calls sit outside runCatching, so only BuglyLog
            // failures below are caught.
            BuglyLogLevel.SILENT -> Unit
        }
        // (2) BuglyLog 转发
        runCatching {
            when (level) {
                BuglyLogLevel.VERBOSE -> BuglyLog.v(logTag, message)
                BuglyLogLevel.DEBUG -> BuglyLog.d(logTag, message)
                BuglyLogLevel.INFO -> BuglyLog.i(logTag, message)
                BuglyLogLevel.WARNING -> BuglyLog.w(logTag, message)
                BuglyLogLevel.ERROR -> BuglyLog.e(logTag, message)
                BuglyLogLevel.SILENT -> Unit
            }
        }.onFailure { LogUtil.e(TAG, "BuglyLog failed", it) }
    }

    override fun setAppChannel(channel: String) {
        val ctx = appContext ?: return
        runCatching { CrashReport.setAppChannel(ctx, channel) }
            .onFailure { LogUtil.e(TAG, "setAppChannel failed", it) }
    }

    override fun setAppVersion(version: String) {
        val ctx = appContext ?: return
        runCatching { CrashReport.setAppVersion(ctx, version) }
            .onFailure { LogUtil.e(TAG, "setAppVersion failed", it) }
    }

    override fun setDeviceId(deviceId: String) {
        val ctx = appContext ?: return
        runCatching { CrashReport.setDeviceId(ctx, deviceId) }
            .onFailure { LogUtil.e(TAG, "setDeviceId failed", it) }
    }

    override fun testCrash() {
        // 触发 Bugly 测试用 Java 崩溃
        CrashReport.testJavaCrash()
    }

    private fun applyExtras(extras: Map<String, String>?) {
        // Null and empty maps skip the loop. Each entry goes through putUserData, one key at a
        // time, so it is cached and, once started, sent to the SDK.
        if (extras.isNullOrEmpty()) return
        for ((k, v) in extras) {
            putUserData(k, v)
        }
    }

    private companion object {
        private const val TAG = "BuglyService"
        private const val DEFAULT_LOG_TAG = "Nook"
    }
}

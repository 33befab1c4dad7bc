/*
 * Initialises the Bugly crash reporter once per process, reading the App ID from manifest
 * meta-data and skipping startup when it is absent. It builds a config whose extras provider reads
 * session fields, calls BuglyService.start and adds fixed user data. It then pushes the current
 * user ID and launches a collector on the caller's scope that keeps the Bugly user ID in step with
 * UserSessionManager's login state.
 */
package com.lorvoro.nook_client.bootstrap

import android.app.Application
import android.content.pm.PackageManager
import com.lorvoro.nook_client.baselib.bugly.BuglyLogLevel
import com.lorvoro.nook_client.baselib.bugly.BuglyService
import com.lorvoro.nook_client.baselib.bugly.BuglyStartupConfig
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.session.UserSessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val TAG = "NookBuglyBootstrap"

/** Manifest 中 Bugly App ID 对应的 meta-data 名。 */
private const val BUGLY_APPID_META_KEY = "BUGLY_APPID"

/**
 * 进程内只尝试一次 Bugly 初始化，避免重复调用 [BuglyService.start]。
 */
private val buglyBootstrapAttempted = AtomicBoolean(false)

/**
 * 初始化腾讯 Bugly。
 *
 * 流程：
 * - 从 Manifest meta-data [BUGLY_APPID_META_KEY] 读取 App ID。
 * - 用 [BuglyService.start] 完成采集配置，渠道固定为 default。
 *
 * @param applicationScope 与 [Application] 同生命周期，用于订阅登录状态并同步 Bugly userId。
 */
fun Application.initBuglyIfNeeded(applicationScope: CoroutineScope) {
    // Only the first caller across all threads flips the flag. The flag is never reset, so a
    // missing App ID also means no retry for the rest of the process.
    if (!buglyBootstrapAttempted.compareAndSet(false, true)) {
        return
    }

    // ------------------------------------------------------------------
    // 1) 读取 App ID
    // ------------------------------------------------------------------
    val appId = resolveBuglyAppId()

    // ------------------------------------------------------------------
    // 2) 缺失 appId 时跳过初始化
    // ------------------------------------------------------------------
    if (appId.isNullOrBlank()) {
        LogUtil.w(
            TAG,
            "AndroidManifest 缺少 <meta-data android:name=\"$BUGLY_APPID_META_KEY\" />，" +
                "跳过 Bugly 初始化",
        )
        return
    }

    // ------------------------------------------------------------------
    // 3) 组装启动配置并 start
    // ------------------------------------------------------------------
    val buglyChannel = "default"
    // The extras lambda is stored in the config rather than run now, so the session is read afresh
    // each time it is invoked.
    val config =
        BuglyStartupConfig(
            appId = appId,
            channel = buglyChannel,
            version = "2.6.0.606040222",
            debugMode = false,
            reportLogLevel = BuglyLogLevel.WARNING,
            // 额外键值对会随每次上报附带，便于 Bugly 控制台筛选
            crashExtrasProvider = {
                mutableMapOf<String, String>().apply {
                    // Any Throwable from the session reads is swallowed, so the map may hold only
                    // the entries put before the failure, or none.
                    try {
                        val userId = UserSessionManager.getUserId(this@initBuglyIfNeeded)
                        // A userId of 0 counts as logged out, the same rule
                        // syncCurrentUserIdToBugly uses: 0 adds nothing, while 42 adds
                        // userId="42".
                        if (userId != 0L) {
                            put("userId", userId.toString())
                        }
                        UserSessionManager.getNookNumber(this@initBuglyIfNeeded)
                            ?.takeIf { it.isNotBlank() }
                            ?.let { put("nookNumber", it) }
                    } catch (_: Throwable) {
                        // 读不到会话时仅少几个自定义字段，不阻断初始化
                    }
                }
            },
        )
    BuglyService.start(this, config)

    // ------------------------------------------------------------------
    // 4) 控制台辅助维度：环境 / 构建模式
    // ------------------------------------------------------------------
    BuglyService.putUserData("envType", "prod")
    BuglyService.putUserData("compileMode", "release")

    // ------------------------------------------------------------------
    // 5) 启动异步登录状态观察：已登录则补 userId；检测掉线则清空 userId
    // ------------------------------------------------------------------
    syncCurrentUserIdToBugly()
    // The explicit sync just above covers the state at startup. The collector then runs as long as
    // applicationScope lives: true triggers a fresh sync and false clears the Bugly user ID.
    applicationScope.launch {
        UserSessionManager.loginStateFlow.collect { isLogin ->
            if (isLogin) {
                syncCurrentUserIdToBugly()
            } else {
                BuglyService.setUserId(null)
            }
        }
    }

    LogUtil.i(TAG, "Bugly 初始化完成 appId=$appId channel=$buglyChannel")
}

/**
 * 将登录态里的业务 userId 同步到 Bugly；未登录（userId 为 0）时清空。
 */
private fun Application.syncCurrentUserIdToBugly() {
    val userId = UserSessionManager.getUserId(this)
    // For example, userId 1001 becomes "1001", while 0 becomes null so Bugly holds no user.
    BuglyService.setUserId(if (userId == 0L) null else userId.toString())
}

/**
 * 以 [PackageManager.GET_META_DATA] 读取当前应用的 meta-data。
 *
 * @return trim 后的 ID，读取不到或出错时为 null（由上层决定是否跳过 Bugly）。
 */
private fun Application.resolveBuglyAppId(): String? {
    return try {
        val info =
            packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA,
            )
        // Bundle.getString returns null when the value is not stored as a String, so a numeric App
        // ID reads as null. An all-whitespace value trims to an empty string, which the caller's
        // blank check rejects.
        info.metaData?.getString(BUGLY_APPID_META_KEY)?.trim()
    } catch (e: Exception) {
        LogUtil.e(TAG, "读取 $BUGLY_APPID_META_KEY 失败", e)
        null
    }
}

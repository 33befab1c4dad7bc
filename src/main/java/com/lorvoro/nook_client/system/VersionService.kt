/*
 * Checks at startup whether the server lists a newer Android version than the installed one, and
 * reports the result by calling one of the caller's callbacks on the main thread. The network call
 * and parsing run on the IO dispatcher under a 5-second timeout. The order of checks is fixed: up
 * to date, then in review, then forced update, then the ignore list. Ignored versions are stored
 * in SharedPreferences as a JSON map from version to ignore time, and they stop counting after 24
 * hours. A pending optional update can also be held here for a later caller to consume once.
 */
package com.lorvoro.nook_client.system

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.system.data.api.SystemApi
import com.lorvoro.nook_client.system.data.model.PlatformVersion
import com.lorvoro.nook_client.system.data.model.VersionData
import com.lorvoro.nook_client.system.data.model.VersionInfo
import com.lorvoro.nook_client.system.data.model.VersionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import kotlin.math.max

/**
 * 版本服务 - 负责检查应用版本更新
 *
 * 使用 SharedPreferences 存储忽略版本信息，支持 24 小时后自动过期
 */
class VersionService private constructor(private val context: Context) {

    companion object {
        private const val TAG = "VersionService"
        private const val PREFS_NAME = "app_config"

        @Volatile
        private var INSTANCE: VersionService? = null

        /**
         * Double-checked locking keeps a single instance. It holds the application context, so a
         * passed-in Activity is not kept alive.
         */
        fun getInstance(context: Context): VersionService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: VersionService(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()
    private val systemApi = HttpRequest.create(SystemApi::class.java)
    /**
     * Limits only the `getVersionInfo` call. Parsing and the callbacks are not covered by it.
     */
    private val startupCheckTimeoutMillis = 5000L

    /**
     * All callbacks run on Main. Passing true for `ignoreIgnoredVersions` offers an optional
     * update even while that version is ignored. By default, `onInReview` falls back to
     * `onNoUpdate`.
     */
    fun checkVersionOnStartup(
        ignoreIgnoredVersions: Boolean = false,
        onForceUpdate: (PlatformVersion) -> Unit,
        onOptionalUpdate: (PlatformVersion) -> Unit,
        onNoUpdate: () -> Unit,
        onError: () -> Unit,
        onInReview: (PlatformVersion) -> Unit = { onNoUpdate() }
    ) {
        LogUtil.d(TAG, "启动时版本检查 channelKey=${VersionInfo.getCurrentAndroidChannelKey()}")

        GlobalScope.launch(Dispatchers.IO) {
            try {
                // A timeout throws `TimeoutCancellationException`, which is also an `Exception`.
                // Its catch block must therefore stay above the generic one to get the timeout
                // log.
                val response = withTimeout(startupCheckTimeoutMillis) {
                    systemApi.getVersionInfo()
                }
                if (!response.isSuccess) {
                    LogUtil.e(TAG, "启动版本检查失败: ${response.message}")
                    withContext(Dispatchers.Main) { onError() }
                    return@launch
                }

                // A missing or unparsable payload either throws into the generic catch (`onError`)
                // or leaves `versionInfo` null (`onNoUpdate`).
                val data = gson.fromJson(response.data, VersionData::class.java)
                val versionInfo = data.versionInfo
                val androidVersion = versionInfo?.getCurrentAndroidVersion()

                if (androidVersion == null) {
                    LogUtil.d(TAG, "无 Android 版本信息")
                    withContext(Dispatchers.Main) { onNoUpdate() }
                    return@launch
                }

                val currentVersion = getVersionName()

                // Example: installed 1.2.10 against server 1.2.9 gives 1, so there is no update.
                // Equal versions give 0, with the same result.
                if (compareVersion(currentVersion, androidVersion.version) >= 0) {
                    LogUtil.d(TAG, "已是最新版本")
                    withContext(Dispatchers.Main) { onNoUpdate() }
                    return@launch
                }

                // in_review 检查
                if (androidVersion.inReview?.contains(androidVersion.version) == true) {
                    LogUtil.d(TAG, "版本 ${androidVersion.version} 在审核中，拦截弹窗")
                    withContext(Dispatchers.Main) { onInReview(androidVersion) }
                    return@launch
                }

                // The forced-update decision comes before the ignore check, so ignoring a version
                // never hides a forced update.
                val isForceUpdate = isForceUpdate(currentVersion, androidVersion.version)

                withContext(Dispatchers.Main) {
                    when {
                        isForceUpdate -> onForceUpdate(androidVersion)
                        !ignoreIgnoredVersions && isVersionIgnored(androidVersion.version) -> {
                            LogUtil.d(TAG, "版本 ${androidVersion.version} 在忽略期内")
                            onNoUpdate()
                        }
                        else -> onOptionalUpdate(androidVersion)
                    }
                }

            } catch (e: TimeoutCancellationException) {
                LogUtil.w(TAG, "启动版本检查超时 (${startupCheckTimeoutMillis}ms)")
                withContext(Dispatchers.Main) { onError() }
            } catch (e: Exception) {
                LogUtil.e(TAG, "启动版本检查异常: ${e.message}", e)
                withContext(Dispatchers.Main) { onError() }
            }
        }
    }

    /**
     * Only the first two segments count. Example: 1.9.5 against 2.0.0 gives true, 1.2.0 against
     * 1.3.0 gives true, and 1.2.0 against 1.2.5 gives false. `mapNotNull` drops non-numeric
     * segments, which shifts the ones after them: "1.x.3" reads as major 1, minor 3.
     */
    fun isForceUpdate(currentVersion: String, serverVersion: String): Boolean {
        val currentParts = currentVersion.split(".").mapNotNull { it.toIntOrNull() }
        val serverParts = serverVersion.split(".").mapNotNull { it.toIntOrNull() }

        // 主版本或次版本落后时强制更新
        val currentMajor = currentParts.getOrElse(0) { 0 }
        val serverMajor = serverParts.getOrElse(0) { 0 }

        if (currentMajor < serverMajor) return true

        val currentMinor = currentParts.getOrElse(1) { 0 }
        val serverMinor = serverParts.getOrElse(1) { 0 }

        return currentMajor == serverMajor && currentMinor < serverMinor
    }

    /**
     * Missing segments count as 0, so "1.2" and "1.2.0" compare as equal (0). Example: "1.10"
     * against "1.9" gives 1, because segments compare as numbers.
     */
    fun compareVersion(v1: String, v2: String): Int {
        val parts1 = v1.split(".").mapNotNull { it.toIntOrNull() }
        val parts2 = v2.split(".").mapNotNull { it.toIntOrNull() }

        val maxLength = max(parts1.size, parts2.size)

        for (i in 0 until maxLength) {
            val num1 = parts1.getOrElse(i) { 0 }
            val num2 = parts2.getOrElse(i) { 0 }

            if (num1 < num2) return -1
            if (num1 > num2) return 1
        }
        return 0
    }

    /**
     * "0.0.0" compares below any server version that has a positive segment.
     */
    private fun getVersionName(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "0.0.0"
        } catch (e: Exception) {
            "0.0.0"
        }
    }

    // ===== 忽略版本管理 (24 小时过期) =====

    private val ignoredVersionsKey = "IGNORED_VERSIONS"
    /**
     * 24 hours in milliseconds, compared against the stored timestamps.
     */
    private val ignoreExpiration = 24 * 60 * 60 * 1000L // 24 小时

    fun ignoreVersion(version: String) {
        val map = getIgnoredVersionsMap().toMutableMap()
        // Ignoring the same version again overwrites its timestamp and restarts the 24-hour
        // window.
        map[version] = System.currentTimeMillis()
        saveIgnoredVersionsMap(map)
        LogUtil.d(TAG, "忽略版本: $version（24h 后过期）")
    }

    fun isVersionIgnored(version: String): Boolean {
        val timestamp = getIgnoredVersionsMap()[version]
        // Example: ignored at time T, a check at T+23h returns true and a check at T+25h returns
        // false. Expired entries are not removed from storage.
        return timestamp != null && (System.currentTimeMillis() - timestamp) < ignoreExpiration
    }

    /**
     * Removes the whole stored map, so every version counts as not ignored again.
     */
    fun clearIgnoredVersions() {
        prefs.edit().remove(ignoredVersionsKey).apply()
    }

    // ===== 待处理的可选更新 =====

    var pendingUpdateVersion: PlatformVersion? = null
    /**
     * Nothing here sets these two fields. `consumePendingOptionalUpdate` needs both the flag and a
     * non-null version.
     */
    var hasPendingOptionalUpdate = false

    /**
     * Hands the version out once and clears both fields, so a second call returns null until the
     * fields are set again.
     */
    fun consumePendingOptionalUpdate(): PlatformVersion? {
        if (hasPendingOptionalUpdate && pendingUpdateVersion != null) {
            hasPendingOptionalUpdate = false
            val version = pendingUpdateVersion
            pendingUpdateVersion = null
            return version
        }
        return null
    }

    // ===== 内部辅助 =====

    private fun getIgnoredVersionsMap(): Map<String, Long> {
        // If the stored JSON is missing or cannot be parsed, the result is an empty map and
        // nothing counts as ignored.
        val json = prefs.getString(ignoredVersionsKey, null) ?: return emptyMap()
        return try {
            val jsonObj = JSONObject(json)
            val map = mutableMapOf<String, Long>()
            jsonObj.keys().forEach { key -> map[key] = jsonObj.getLong(key) }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun saveIgnoredVersionsMap(map: Map<String, Long>) {
        val json = JSONObject()
        map.forEach { (k, v) -> json.put(k, v) }
        // `apply()` writes asynchronously, but later reads through the same prefs already see the
        // new value.
        prefs.edit().putString(ignoredVersionsKey, json.toString()).apply()
    }
}

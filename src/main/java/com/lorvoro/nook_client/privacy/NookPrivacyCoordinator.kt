/*
 * Keeps the user's privacy-policy consent as a boolean in SharedPreferences and, once consent is
 * given, runs the startup steps that were held back. continueAppInitializationAfterPrivacyAgreed
 * works in a fixed order: it re-enables Tracker if it is already initialized, starts push, crash
 * reporting and share services, then hands off to the startup version check. A forced update goes
 * only to onForceUpdate. An optional update, no update or a failed check each log and then call
 * onContinue. The reset method clears the flag and turns tracking off.
 */
package com.lorvoro.nook_client.privacy

import android.content.Context
import android.content.SharedPreferences
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.bootstrap.initBuglyIfNeeded
import com.lorvoro.nook_client.bootstrap.initShareIfNeeded
import com.lorvoro.nook_client.bootstrap.initUmengPushIfNeeded
import com.lorvoro.nook_client.system.VersionService
import com.lorvoro.nook_client.system.data.model.PlatformVersion

/**
 * Nook 隐私合规流程协调器
 * 用于管理用户同意隐私政策后的后续初始化流程。
 */
class NookPrivacyCoordinator(private val app: NookApplication) {

    companion object {
        private const val TAG = "NookPrivacyCoordinator"
    }

    /**
     * The consent key PRIVACY_DIALOG_SHOW is stored in the preferences file named by
     * PrivacyPolicyConstants.PREFS_NAME.
     */
    private val prefs: SharedPreferences =
        app.getSharedPreferences(PrivacyPolicyConstants.PREFS_NAME, Context.MODE_PRIVATE)

    private val versionService: VersionService = VersionService.getInstance(app)

    /**
     * 检查用户是否已经同意过隐私政策。
     */
    fun hasAgreedPrivacyPolicy(): Boolean {
        // Defaults to false, so a fresh install or cleared app data counts as not agreed.
        return prefs.getBoolean(PrivacyPolicyConstants.PRIVACY_DIALOG_SHOW, false)
    }

    /**
     * 保存用户同意隐私政策的状态
     */
    fun savePrivacyAgreementStatus() {
        LogUtil.d(TAG, "保存隐私政策同意状态")
        // apply() writes to disk asynchronously but updates the in-memory value at once, so a
        // hasAgreedPrivacyPolicy call right after this returns true.
        prefs.edit().putBoolean(PrivacyPolicyConstants.PRIVACY_DIALOG_SHOW, true).apply()
    }

    /**
     * 重置隐私政策状态（用于调试或测试）
     */
    fun resetPrivacyPolicyStatusForDebug() {
        prefs.edit().putBoolean(PrivacyPolicyConstants.PRIVACY_DIALOG_SHOW, false).apply()
        // Tracking is switched off only when Tracker reports it is initialized; otherwise only the
        // flag changes.
        if (Tracker.isInitialized()) {
            Tracker.setEnabled(false)
        }
        LogUtil.d(TAG, "隐私政策状态已重置")
    }

    /**
     * 在用户同意隐私政策后，继续应用启动流程。
     */
    fun continueAppInitializationAfterPrivacyAgreed(
        onForceUpdate: ((PlatformVersion) -> Unit)? = null,
        onContinue: (() -> Unit)? = null
    ) {
        LogUtil.d(TAG, "开始后续初始化流程")

        // Tracking is re-enabled here only if Tracker was already initialized; this method never
        // initializes it.
        if (Tracker.isInitialized()) {
            Tracker.setEnabled(true)
        }

        // 初始化推送 / Bugly / 分享服务
        app.initUmengPushIfNeeded()
        app.initBuglyIfNeeded(app.applicationScope)
        app.initShareIfNeeded()

        // 权限相关服务：这里仅保留占位日志
        logPermissionPlaceholder()

        // 版本检查
        checkVersionAndContinue(onForceUpdate, onContinue)
    }

    /**
     * 检查应用版本并决定是否继续启动
     */
    private fun checkVersionAndContinue(
        onForceUpdate: ((PlatformVersion) -> Unit)?,
        onContinue: (() -> Unit)?
    ) {
        // An optional update records the version on versionService as pending before continuing. A
        // forced update never reaches onContinue, so startup goes no further unless the caller's
        // onForceUpdate handles it. Both callbacks are nullable, and a null one leaves the flow
        // ending after the log line.
        versionService.checkVersionOnStartup(
            onForceUpdate = { version ->
                LogUtil.d(TAG, "需要强制更新: ${version.version}")
                onForceUpdate?.invoke(version)
            },
            onOptionalUpdate = { version ->
                LogUtil.d(TAG, "可选更新: ${version.version}，标记 pending flag")
                versionService.hasPendingOptionalUpdate = true
                versionService.pendingUpdateVersion = version
                logThirdPartyPlaceholder()
                onContinue?.invoke()
            },
            onNoUpdate = {
                LogUtil.d(TAG, "无需更新")
                logThirdPartyPlaceholder()
                onContinue?.invoke()
            },
            onError = {
                LogUtil.w(TAG, "版本检查失败，继续启动")
                logThirdPartyPlaceholder()
                onContinue?.invoke()
            }
        )
    }

    private fun logPermissionPlaceholder() {
        LogUtil.d(TAG, "权限相关服务初始化完成")
    }

    private fun logThirdPartyPlaceholder() {
        LogUtil.d(TAG, "第三方 SDK 初始化完成")
    }

    private fun logContinueLaunch(cachedVersion: String) {
        LogUtil.d(TAG, "应用启动流程继续，缓存版本号: $cachedVersion")
    }
}

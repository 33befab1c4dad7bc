/*
 * Initialises the WeChat and QQ share SDK through ShareManager once both App IDs are present in
 * manifest meta-data. The atomic flag blocks repeat calls, but it is cleared when either ID is
 * missing so a later call can try again. The QQ file-provider authority is derived from the
 * package name.
 */
package com.lorvoro.nook_client.bootstrap

import android.app.Application
import android.content.pm.PackageManager
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.share.ShareManager
import java.util.concurrent.atomic.AtomicBoolean

private const val TAG = "NookShareBootstrap"

/** 微信开放平台 AppId；与 AndroidManifest `meta-data[WECHAT_APP_ID]` 对应。 */
private const val WECHAT_APP_ID_META_KEY = "WECHAT_APP_ID"

/** QQ/腾讯开放平台 AppId；与 AndroidManifest `meta-data[QQ_APP_ID]` 对应。 */
private const val QQ_APP_ID_META_KEY = "QQ_APP_ID"

private val shareBootstrapAttempted = AtomicBoolean(false)

/**
 * 懒加载初始化微信 / QQ 分享 SDK。
 *
 * 实际 AppId 从 AndroidManifest meta-data 读取。若 meta-data 缺失，则跳过并打 warn，
 * 不初始化分享 SDK。
 *
 * 首次成功后设置 flag 防重入；失败则复位 flag，下次调用时再试。
 */
fun Application.initShareIfNeeded() {
    if (!shareBootstrapAttempted.compareAndSet(false, true)) return

    val wxId = resolveMetaString(WECHAT_APP_ID_META_KEY)
    val qqId = resolveMetaString(QQ_APP_ID_META_KEY)
    // Both IDs are required; if either is absent, neither SDK is set up.
    if (wxId.isNullOrBlank() || qqId.isNullOrBlank()) {
        LogUtil.w(
            TAG,
            "AndroidManifest 缺少 $WECHAT_APP_ID_META_KEY 或 $QQ_APP_ID_META_KEY meta-data（wxId=$wxId qqId=$qqId），跳过分享 SDK 初始化",
        )
        shareBootstrapAttempted.set(false) // 允许稍后重试
        return
    }

    // For package a.b this gives a.b.fileprovider.
    val fpAuthority = "$packageName.fileprovider"
    ShareManager.init(
        app = this,
        wechatAppId = wxId,
        qqAppId = qqId,
        qqFileProviderAuthority = fpAuthority,
    )
    LogUtil.i(TAG, "分享 SDK 初始化完成 wxId=$wxId qqId=$qqId fpAuthority=$fpAuthority")
}

private fun Application.resolveMetaString(key: String): String? {
    return try {
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        // Using get plus toString accepts non-string values, so a numeric ID such as 123 yields
        // "123". takeIf turns blank results into null.
        info.metaData?.get(key)?.toString()?.trim().takeIf { !it.isNullOrBlank() }
    } catch (e: Exception) {
        LogUtil.e(TAG, "读取 $key 失败", e)
        null
    }
}

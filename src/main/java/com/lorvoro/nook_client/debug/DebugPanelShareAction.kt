/*
 * Shares a debug web link with the app icon as thumbnail to the chosen platform through
 * ShareManager, then shows the returned result in a short toast.
 */
package com.lorvoro.nook_client.debug

import android.content.Context
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.share.ShareData
import com.lorvoro.nook_client.share.ShareManager
import com.lorvoro.nook_client.share.SharePlatform

internal suspend fun shareDebugAction(
    context: Context,
    urlOverride: String?,
    activity: BaseActivity,
    platform: SharePlatform,
) {
    // 使用 App 图标作为分享缩略图
    val bytes = loadAppIconAsPngBytes(context)
    // A non-null urlOverride is shared as given; only null falls back to the fixed link.
    val url = urlOverride ?: "https://html5.app.example/app/open/evaluation/options/16"
    val data = ShareData.web(url, "Nook 测评调试分享", "来自 Debug Panel 的调试分享链接", bytes)
    val result = ShareManager.share(activity, data, platform)
    ToastUtils.showShort("[$platform] $result")
}

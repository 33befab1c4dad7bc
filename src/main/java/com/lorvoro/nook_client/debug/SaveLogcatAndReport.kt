/*
 * Writes the filtered log lines to Downloads on the IO dispatcher and shows a toast for success or
 * failure.
 */
package com.lorvoro.nook_client.debug

import android.content.Context

import com.lorvoro.nook_client.baselib.utils.ToastUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程保存日志到下载目录，并用 Toast 提示结果 */
suspend fun saveLogcatAndReport(context: Context, filtered: List<String>) {
    val ok = withContext(Dispatchers.IO) {
        saveLogcatToDownloads(context, filtered)
    }
    // The save helper's boolean result picks which toast appears.
    if (ok) {
        ToastUtils.showShort("已保存到下载目录")
    } else {
        ToastUtils.showShort("保存失败")
    }
}

/*
 * Copies the log file to the download directory on the IO dispatcher, then shows a short toast
 * naming the file on success, or a failure message.
 */
package com.lorvoro.nook_client.debug

import android.content.Context
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 提取自 LogViewerPage 的 导出保存 lambda */
internal suspend fun saveLogAndShowResult(f: File, context: Context) {
    val saved = withContext(Dispatchers.IO) { saveLogToDownloads(context, f) }
    if (saved) ToastUtils.showShort("已保存到下载目录：" + f.name)
    else ToastUtils.showShort("保存失败")
}

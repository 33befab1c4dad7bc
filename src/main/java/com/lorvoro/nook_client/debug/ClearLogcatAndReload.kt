/*
 * Empties the shared logcat ring buffer on the IO dispatcher, shows a toast, then reloads the
 * snapshot into the caller's loading flag and line list.
 */
package com.lorvoro.nook_client.debug

import androidx.compose.runtime.MutableState

import com.lorvoro.nook_client.baselib.utils.ToastUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 清空环形缓冲并刷新列表 */
suspend fun clearLogcatAndReload(
    linesLoading: MutableState<Boolean>,
    rawLines: MutableState<List<String>>,
) {
    withContext(Dispatchers.IO) {
        LogcatRingBuffer.clear()
    }
    ToastUtils.showShort("已清空")
    loadCurrent({ linesLoading.value = it }, { rawLines.value = it })
}

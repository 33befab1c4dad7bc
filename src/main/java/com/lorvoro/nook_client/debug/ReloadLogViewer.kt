package com.lorvoro.nook_client.debug

import androidx.compose.runtime.MutableState
import java.io.File

/** 提取自 LogViewerPage 的 lambda：重新加载当前日志文件 */
internal suspend fun reloadLogViewer(
    currentFile: MutableState<File?>,
    rawLines: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) = loadCurrent(currentFile, rawLines, loading)

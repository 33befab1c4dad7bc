package com.lorvoro.nook_client.debug

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 每次最多读取日志文件末尾的字节数 */
private const val MAX_TAIL_BYTES = 512 * 1024

private val PANEL_BG = Color(0xFF1E1E1E)
private val LIST_BG = Color(0xFF111111)
private val CHIP_BG = Color(0xFF333333)
private val CHIP_SELECTED = Color(0xFF3B82F6)
private val TEXT_DIM = Color(0xFF888888)

// LogUtil writes "yyyy-MM-dd HH:mm:ss.SSS L/Tag: message"; group 1 is the level letter.
private val FILE_LINE_LEVEL_REGEX =
    Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3} ([VDIWE])/")

/**
 * 本地日志文件查看页（LogUtil 写入的 files/logs/nook-yyyy-MM-dd.log）。
 *
 * 可切换日志文件、按级别过滤，并支持刷新、保存到下载目录、清空与上传。
 */
@Composable
fun LogViewerPage(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files = remember { mutableStateOf(LogUtil.listLogFiles()) }
    val currentFile = remember { mutableStateOf<File?>(null) }
    val rawLines = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    var level by remember { mutableStateOf(LogLevel.ALL) }

    // Reloads whenever another file is picked; the first run picks the current log file.
    LaunchedEffect(currentFile.value) {
        reloadLogViewer(currentFile, rawLines, loading)
    }

    val lines = rawLines.value
    val filtered = remember(lines, level) {
        if (level == LogLevel.ALL) lines
        else lines.filter { levelOfLine(it) == level.code }
    }

    val listState = rememberLazyListState()
    LaunchedEffect(filtered.size) {
        if (filtered.isNotEmpty()) listState.scrollToItem(filtered.size - 1)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PANEL_BG)
            .padding(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "日志文件查看器",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text("关闭", color = CHIP_SELECTED, fontSize = 14.sp, modifier = Modifier.clickable { onDismiss() })
        }
        Spacer(Modifier.height(8.dp))

        // 日志文件选择
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (files.value.isEmpty()) {
                Text("暂无日志文件", color = TEXT_DIM, fontSize = 12.sp)
            }
            files.value.forEach { f ->
                LogViewerChip(
                    label = f.name,
                    selected = f == currentFile.value,
                    onClick = { currentFile.value = f },
                )
            }
        }
        Spacer(Modifier.height(6.dp))

        // 级别过滤
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            LogLevel.entries.forEach { lv ->
                LogViewerChip(
                    label = lv.code,
                    selected = lv == level,
                    modifier = Modifier.weight(1f),
                    onClick = { level = lv },
                )
            }
        }
        Spacer(Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(LIST_BG),
        ) {
            when {
                loading.value -> Text("读取中…", color = TEXT_DIM, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                filtered.isEmpty() -> Text(
                    if (lines.isEmpty()) "日志为空" else "无匹配日志",
                    color = TEXT_DIM,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp),
                )
                else -> LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                ) {
                    items(
                        count = filtered.size,
                        contentType = LogViewerItemContentType(LogViewerItemNoKey, filtered),
                    ) { i ->
                        LogLineItem(i, filtered)
                    }
                }
            }
        }

        Spacer(Modifier.height(6.dp))
        Text(
            "${currentFile.value?.name ?: "-"}  显示 ${filtered.size} / ${lines.size} 行",
            color = TEXT_DIM,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(8.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LogViewerChip(label = "刷新", modifier = Modifier.weight(1f)) {
                files.value = LogUtil.listLogFiles()
                scope.launch { refreshLogViewer(currentFile, rawLines, loading) }
            }
            LogViewerChip(label = "保存", modifier = Modifier.weight(1f)) {
                val f = currentFile.value
                if (f == null) ToastUtils.showShort("无日志文件")
                else scope.launch { saveLogAndShowResult(f, context) }
            }
            LogViewerChip(label = "清空", modifier = Modifier.weight(1f)) {
                val f = currentFile.value
                if (f == null) {
                    ToastUtils.showShort("无日志文件")
                } else {
                    scope.launch {
                        val ok = withContext(Dispatchers.IO) { LogUtil.clearLogFile(f) }
                        ToastUtils.showShort(if (ok) "已清空" else "清空失败")
                        refreshLogViewer(currentFile, rawLines, loading)
                    }
                }
            }
            LogViewerChip(label = "上传", modifier = Modifier.weight(1f)) {
                if (LogUtil.canUpload()) {
                    LogUtil.uploadLogFile()
                    ToastUtils.showShort("开始上传日志")
                } else {
                    ToastUtils.showShort("请 ${LogUtil.getUploadCooldownSeconds()} 秒后再试")
                }
            }
        }
    }
}

@Composable
private fun LogViewerChip(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) CHIP_SELECTED else CHIP_BG)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}

/**
 * 读取当前日志文件末尾内容并按行拆分。未选择文件时取 LogUtil 当前写入的文件（没有则取最新的一个）。
 */
internal suspend fun loadCurrent(
    currentFile: MutableState<File?>,
    rawLines: MutableState<List<String>>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    val file = currentFile.value
        ?: LogUtil.getCurrentLogFile()?.takeIf { it.exists() }
        ?: LogUtil.listLogFiles().firstOrNull()
    val lines = withContext(Dispatchers.IO) {
        if (file == null) emptyList()
        else LogUtil.readLogTail(file, MAX_TAIL_BYTES).split('\n').filter { it.isNotEmpty() }
    }
    if (currentFile.value == null) currentFile.value = file
    rawLines.value = lines
    loading.value = false
}

private fun levelOfLine(line: String): String? =
    FILE_LINE_LEVEL_REGEX.find(line)?.groupValues?.getOrNull(1)

/** 按日志行的级别取颜色；无法识别级别的行用浅灰色 */
internal fun colorForLine(line: String): Color {
    val code = levelOfLine(line) ?: return Color(0xFFDDDDDD)
    return LogLevel.entries.firstOrNull { it.code == code }?.color ?: Color(0xFFDDDDDD)
}

/**
 * 把日志文件复制到公共下载目录 Download/nook-logs，文件名不变。任何异常都返回 false。
 */
internal fun saveLogToDownloads(context: Context, file: File): Boolean {
    return try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "nook-logs",
            )
            if (!dir.exists()) dir.mkdirs()
            file.copyTo(File(dir, file.name), overwrite = true)
            true
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/nook-logs")
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            val out = resolver.openOutputStream(uri) ?: run { resolver.delete(uri, null, null); return false }
            out.use { o -> file.inputStream().use { it.copyTo(o) } }
            true
        }
    } catch (_: Exception) {
        false
    }
}

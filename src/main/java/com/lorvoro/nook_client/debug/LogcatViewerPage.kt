/*
 * Shows a full-screen Compose view of the lines held in the in-memory logcat ring buffer, with
 * keyword and priority filtering plus refresh, save, copy and clear actions. On first composition
 * and on each refresh, loadCurrent copies the newest part of the buffer off the main thread into
 * rawLines. A remembered filter builds the displayed list from rawLines, the trimmed query and the
 * selected level. The list jumps to its last row whenever the filtered count changes, and each row
 * is colored by the priority letter that LEVEL_REGEX pulls from it. Save and copy act on the
 * filtered lines, not on everything that was loaded.
 */
package com.lorvoro.nook_client.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps how many buffer lines one load keeps, counting from the newest; a buffer of 7200 lines
 * yields its entries 2200 through 7199. The footer also prints this cap.
 */
private const val MAX_RENDER_LINES = 5000

private val BG = ColorPalette.systemNoticeTitle
private val CARD_BG = ColorPalette.nokiCardBackground
private val LINE_BG = ColorPalette.nokiBackground
private val DIVIDER = ColorPalette.nokiTaskPlanningDivider
private val LABEL = ColorPalette.neutral888
private val ACCENT = ColorPalette.theme
private val VALUE = Color.White

// Captures the priority letter of a threadtime-formatted logcat line.
private val LEVEL_REGEX =
    Regex("^\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}\\s+\\d+\\s+\\d+\\s+([VDIWE])\\s+")

@Composable
fun LogcatViewerPage(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the latest loaded snapshot; filtering never changes it, so the footer can compare the
    // two counts.
    var rawLines by remember { mutableStateOf<List<String>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var level by remember { mutableStateOf(LogcatLevel.ALL) }

    // Keyed on Unit, so it runs once when the page enters composition; later reads come only from
    // the refresh button.
    LaunchedEffect(Unit) {
        loadCurrent({ loading = it }, { rawLines = it })
    }

    // Recomputed only when rawLines, query or level changes. Empty lines are dropped even with no
    // filter. ALL keeps every line, including those without a threadtime prefix; any other level
    // keeps only lines whose extracted letter equals that level's code, so unprefixed lines
    // vanish. The query is trimmed and matched as a case-insensitive substring, so " tag " matches
    // "MyTag".
    val filtered = remember(rawLines, query, level) {
        val q = query.trim()
        rawLines.filter { line ->
            if (line.isEmpty()) return@filter false
            val levelOk = level == LogcatLevel.ALL ||
                extractLogcatLevel(line) == level.code
            val queryOk = q.isEmpty() || line.contains(q, ignoreCase = true)
            levelOk && queryOk
        }
    }

    val listState = rememberLazyListState()
    // Keyed on the count rather than the content, so a reload or filter change that leaves the
    // count unchanged does not scroll; any change in count jumps to the newest line.
    LaunchedEffect(filtered.size) {
        if (filtered.isNotEmpty()) {
            listState.scrollToItem(filtered.size - 1)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .padding(horizontal = 12.dp, vertical = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Logcat \u67e5\u770b\u5668\uff08\u4ec5\u672c\u8fdb\u7a0b\uff09",
                color = VALUE,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text(
                "\u5173\u95ed",
                color = ACCENT,
                fontSize = 14.sp,
                modifier = Modifier.clickable { onDismiss() },
            )
        }
        Spacer(Modifier.height(10.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(LINE_BG)
                .border(1.dp, DIVIDER, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Placeholder drawn beneath the text field in the same Box only while the query is
            // empty; it takes no input itself.
            if (query.isEmpty()) {
                Text("\u641c\u7d22\u5173\u952e\u5b57\uff08TAG / \u5185\u5bb9\uff09", color = LABEL, fontSize = 13.sp)
            }
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                textStyle = TextStyle(color = VALUE, fontSize = 13.sp),
                singleLine = true,
                cursorBrush = SolidColor(ColorPalette.theme),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width toggle per LogcatLevel entry, labeled with its code; tapping one
            // sets level, which re-runs the filter above.
            LogcatLevel.entries.forEach { lv ->
                val selected = level == lv
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (selected) ACCENT else DIVIDER)
                        .clickable { level = lv }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        lv.code,
                        color = if (selected) Color.White else LABEL,
                        fontSize = 12.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(LINE_BG),
        ) {
            // The loading message takes priority; otherwise the empty message tells an empty
            // buffer apart from a filter that matched nothing.
            when {
                loading -> {
                    Text(
                        "\u8bfb\u53d6\u4e2d\u2026",
                        color = LABEL,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                    )
                }

                filtered.isEmpty() -> {
                    Text(
                        if (rawLines.isEmpty()) "\u6682\u65e0 Logcat \u8f93\u51fa" else "\u65e0\u5339\u914d\u65e5\u5fd7",
                        color = LABEL,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                    )
                }

                else -> {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        items(filtered) { line ->
                            Text(
                                line,
                                color = colorForLogcatLine(line),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        // Shows filtered count over loaded count; the loaded count is already capped by
        // loadCurrent.
        Text(
            "\u663e\u793a ${filtered.size} / ${rawLines.size} \u884c\uff08\u6700\u591a $MAX_RENDER_LINES \u884c\uff09",
            color = LABEL,
            fontSize = 11.sp,
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Reloads from the ring buffer in the page's coroutine scope; if the new count
            // differs, the list scrolls to the end.
            LogcatActionButton(
                label = "\u5237\u65b0",
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        loadCurrent({ loading = it }, { rawLines = it })
                    }
                },
            )
            // Saves exactly the visible, filtered lines, and the toast reflects the Boolean
            // returned by saveLogcatToDownloads.
            LogcatActionButton(
                label = "\u4e0b\u8f7d",
                modifier = Modifier.weight(1f),
                onClick = {
                    if (filtered.isEmpty()) {
                        ToastUtils.showShort("\u65e0\u5185\u5bb9\u53ef\u4e0b\u8f7d")
                    } else {
                        scope.launch {
                            val ok = saveLogcatToDownloads(context, filtered)
                            if (ok) {
                                ToastUtils.showShort("已保存到 Download/nook-logs")
                            } else {
                                ToastUtils.showShort("下载失败")
                            }
                        }
                    }
                },
            )
            LogcatActionButton(
                label = "\u590d\u5236",
                modifier = Modifier.weight(1f),
                onClick = {
                    if (filtered.isEmpty()) {
                        ToastUtils.showShort("\u65e0\u5185\u5bb9\u53ef\u590d\u5236")
                    } else {
                        // Lines are joined with newline separators and no trailing newline.
                        copyLogcatToClipboard(context, filtered.joinToString("\n"))
                        ToastUtils.showShort("\u5df2\u590d\u5236 ${filtered.size} \u884c")
                    }
                },
            )
            LogcatActionButton(
                label = "\u6e05\u7a7a",
                modifier = Modifier.weight(1f),
                color = Color(0xFFF87171),
                onClick = {
                    scope.launch {
                        // Only the page's copy is emptied; the ring buffer itself is not touched
                        // here, so the next refresh brings its lines back.
                        rawLines = emptyList()
                    }
                },
            )
        }
    }
}

/**
 * Sets loading to true around the read. The buffer snapshot and trimming run on Dispatchers.IO,
 * and the callbacks run back on the caller's context, so Compose state is written from the
 * composition's coroutine. rawLines is set before loading is cleared, so the list already has data
 * when the loading message goes away.
 */
internal suspend fun loadCurrent(
    setLoading: (Boolean) -> Unit,
    setRawLines: (List<String>) -> Unit,
) {
    setLoading(true)
    val snapshot = withContext(Dispatchers.IO) {
        val buffered = LogcatRingBuffer.snapshot()
        if (buffered.size > MAX_RENDER_LINES) {
            // Keeps the last MAX_RENDER_LINES entries, so the oldest lines are the ones dropped.
            buffered.subList(buffered.size - MAX_RENDER_LINES, buffered.size)
        } else {
            buffered
        }
    }
    setRawLines(snapshot)
    setLoading(false)
}

/**
 * Tappable card shared by the four actions; color tints only the label and defaults to the accent.
 */
@Composable
private fun LogcatActionButton(
    label: String,
    modifier: Modifier = Modifier,
    color: Color = ACCENT,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(CARD_BG)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Returns the single letter V, D, I, W or E, or null when the line lacks the threadtime prefix of
 * date, time with milliseconds, pid and tid. Letters outside that set, such as F, also give null
 * because the regex never matches them.
 */
private fun extractLogcatLevel(line: String): String? =
    LEVEL_REGEX.find(line)?.groupValues?.getOrNull(1)

internal fun colorForLogcatLine(line: String): Color {
    // Lines with no letter, and lines whose letter no LogcatLevel entry uses as its code, share
    // the same fallback color.
    val level = extractLogcatLevel(line) ?: return Color(0xFFDDDDDD)
    return LogcatLevel.entries.firstOrNull { it.code == level }?.color
        ?: Color(0xFFDDDDDD)
}

private fun copyLogcatToClipboard(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Replaces the primary clip with one plain-text clip labeled nook_logcat.
    cm.setPrimaryClip(ClipData.newPlainText("nook_logcat", text))
}

/**
 * Writes the lines as one UTF-8 file named logcat-yyyyMMdd_HHmmss.log, with a US-locale timestamp
 * taken when the call runs. Below Android Q it writes straight into the public Downloads folder's
 * nook-logs subfolder; from Q on it inserts a MediaStore Downloads row whose relative path points
 * at that same subfolder. Any exception thrown along either path is turned into false.
 */
internal fun saveLogcatToDownloads(context: Context, lines: List<String>): Boolean {
    return try {
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "logcat-$ts.log"
        val content = lines.joinToString("\n").toByteArray(Charsets.UTF_8)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val dir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "nook-logs",
            )
            // The mkdirs result is not checked; if the folder still cannot be created, writeBytes
            // throws and the catch returns false.
            if (!dir.exists()) dir.mkdirs()
            File(dir, fileName).writeBytes(content)
            true
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(
                    MediaStore.Downloads.RELATIVE_PATH,
                    "${Environment.DIRECTORY_DOWNLOADS}/nook-logs",
                )
            }
            val resolver = context.contentResolver
            // A null Uri from insert means no row was created, so the function returns false with
            // nothing to clean up.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // If no output stream can be opened, the freshly inserted row is deleted so that no
            // empty download entry remains, and the function returns false.
            resolver.openOutputStream(uri)?.use { it.write(content) }
                ?: run { resolver.delete(uri, null, null); return false }
            true
        }
    } catch (_: Exception) {
        false
    }
}

/*
 * Builds a Compose debug screen that drives a VoiceInputService through start, stop and cancel and
 * shows what the service reports. The service's state, partial text and audio level are collected
 * as Compose state. The page keeps its own log, last result, saved audio file, media player and
 * elapsed-seconds counter in remembered state. Button clicks and the permission callback call into
 * the service and update that local state, and the stop callback fills in the final text and audio
 * file. A state-keyed effect logs each transition and counts seconds while recording, and leaving
 * the composition cancels the service and releases the player.
 */
package com.lorvoro.nook_client.debug

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.baselib.voice.VoiceInputState
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * 语音输入功能测试页
 *
 * 只通过 VoiceInputService 调用，用于测试录音、麦克风权限、语音识别和状态流转。
 */
@Composable
fun VoiceInputTestPage(
    title: String = "语音输入测试",

    voiceService: VoiceInputService,

    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // ── UI 状态 ────────────────────────────────────────────────────────────
    val state    by voiceService.state.collectAsState()
    // partialText feeds the live recognition box and audioLevel feeds the volume bar, and each new
    // emission recomposes the page.
    val partial  by voiceService.partialText.collectAsState()
    val volume   by voiceService.audioLevel.collectAsState()

    // The whole log is held as one string with the newest entry first, and both log() and the
    // service's onLog prepend to it.
    var debugLog    by remember { mutableStateOf("") }
    var lastText    by remember { mutableStateOf("") }
    var audioFile   by remember { mutableStateOf<File?>(null) }
    // Set to true only in the stop success callback and reset before each start, so lastText
    // counts as a final result only after a successful stop.
    var resultSaved by remember { mutableStateOf(false) }
    var player      by remember { mutableStateOf<MediaPlayer?>(null) }
    // Whole seconds since the service last entered Recording, shown as mm:ss in the status card.
    var holdSeconds by remember { mutableStateOf(0) }

    // ── 工具 ──────────────────────────────────────────────────────────────
    fun log(msg: String) {
        // Prepends one line stamped with the local time as HH:mm:ss, so the newest entry stays at
        // the top of the log box.
        debugLog = "[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}] $msg\n" + debugLog
    }

    // ── 权限请求 ──────────────────────────────────────────────────────────
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) {
            log("麦克风权限已授予 → 调用 start()")
            // This is the same reset as in the Start button's granted branch, so a start reached
            // through the permission dialog also clears the previous text, audio file and result
            // flag.
            lastText    = ""
            audioFile   = null
            resultSaved = false
            voiceService.start(context, saveAudio = true)
        } else {
            log("⚠️ 麦克风权限被拒绝")
        }
    }

    // ── holdSeconds 计时（仅 Recording 时递增）────────────────────────────
    LaunchedEffect(state) {
        // Runs once for each distinct state value because the effect is keyed on state. An Error
        // state logs its exception message instead of the display name.
        when (val s = state) {
            is VoiceInputState.Error -> log("state → error: ${s.error.message}")
            else                     -> log("state → ${s.displayName}")
        }
        if (state is VoiceInputState.Recording) {
            holdSeconds = 0
            // Each check reads state through its delegate, so the loop sees updates, and a change
            // of state also restarts this effect and cancels the pending delay. For example, after
            // three full seconds of Recording holdSeconds is 3. The counter is not reset when
            // recording ends, so the last duration stays visible.
            while (state is VoiceInputState.Recording) {
                delay(1_000)
                holdSeconds++
            }
        }
    }

    // ── VoiceInputService 日志透传 ─────────────────────────────────────────
    LaunchedEffect(voiceService) {
        // Routes the service's own log lines into the same newest-first log, without a timestamp.
        // The handler is reassigned only when the voiceService instance changes.
        voiceService.onLog = { msg -> debugLog = "$msg\n" + debugLog }
    }

    // Keyed on Unit, so onDispose runs once when the page leaves composition, cancelling any
    // ongoing recognition and releasing the last player.
    DisposableEffect(Unit) {
        onDispose {
            voiceService.cancel()
            player?.release()
        }
    }

    // ── 状态色 ────────────────────────────────────────────────────────────
    val bgDark  = Color(0xFF1A1A2E)
    val bgCard  = Color(0xFF252540)
    val white   = Color.White
    val dim     = Color.White.copy(alpha = 0.6f)
    val greenOk = Color(0xFF33AA55)
    val redErr  = Color(0xFFCC3333)
    val orange  = Color(0xFFCC8800)

    // ── 页面布局 ──────────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // ── 顶部 ─────────────────────────────────────────────────────────
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment     = Alignment.Top
        ) {
            Text(text = title, color = white, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Cancels before dismissing so that a recording in progress is stopped as the page
            // closes, and the dispose effect cancels again.
            TextButton(onClick = { voiceService.cancel(); onDismiss() }) {
                Text("关闭", color = white)
            }
        }

        // ── 使用说明卡片 ─────────────────────────────────────────────────
        UsageGuideCard()

        // ── 服务状态 ─────────────────────────────────────────────────────
        SectionTitle("── 状态 ──", dim)
        InfoCard(bgColor = bgCard) {
            MonoText("状态: ${state.displayName}", white)
            // Integer division splits the counter, so 75 seconds gives min 1 and sec 15 and shows
            // 时长: 01:15.
            val min = holdSeconds / 60; val sec = holdSeconds % 60
            MonoText("时长: %02d:%02d".format(min, sec), white)
        }

        // ── 识别文本（partial 或最终结果）────────────────────────────────
        SectionTitle("── 识别文本 ──", dim)
        // Live partial text wins whenever it is non-empty. Otherwise lastText is shown only once
        // resultSaved is true, and an empty result falls through to the placeholder.
        val displayText = partial.ifEmpty { if (resultSaved) lastText else "" }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(80.dp)
                .background(bgCard, RoundedCornerShape(8.dp))
                .padding(12.dp)
        ) {
            Text(
                text       = displayText.ifEmpty { "识别文本将在此实时显示..." },
                color      = if (displayText.isEmpty()) dim else white,
                fontSize   = 15.sp
            )
        }

        // ── 音量电平 ─────────────────────────────────────────────────────
        SectionTitle("── 音量 ──", dim)
        InfoCard(bgColor = bgCard) {
            LinearProgressIndicator(
                progress   = { volume },
                modifier   = Modifier.fillMaxWidth(),
                color      = Color(0xFF33CC66),
                trackColor = Color.White.copy(alpha = 0.15f)
            )
            Spacer(Modifier.height(4.dp))
            // Prints the level with two decimals, so 0.4567 shows 音量: 0.46.
            MonoText("音量: ${"%.2f".format(volume)}", white)
        }

        // ── 操作按钮 ─────────────────────────────────────────────────────
        SectionTitle("── 操作 ──", dim)
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            // Start is allowed only from Ready, Idle or Error, so a session that is recording or
            // finishing cannot be restarted from here.
            VoiceButton(
                title    = "Start",
                color    = greenOk,
                enabled  = state is VoiceInputState.Ready
                        || state is VoiceInputState.Idle
                        || state is VoiceInputState.Error,
                modifier = Modifier.weight(1f)
            ) {
                // When RECORD_AUDIO is already granted the service starts directly. Otherwise the
                // permission launcher runs, and its callback starts the service if the user
                // approves.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED
                ) {
                    log("调用 start(saveAudio=true)")
                    lastText    = ""; audioFile = null; resultSaved = false
                    voiceService.start(context, saveAudio = true)
                } else {
                    log("申请麦克风权限...")
                    permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            modifier              = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment     = Alignment.Top
        ) {
            VoiceButton(
                title    = "Stop",
                color    = orange,
                enabled  = state is VoiceInputState.Recording,
                modifier = Modifier.weight(1f)
            ) {
                log("调用 stop()")
                // The callback receives a Result. On success it stores the text and audio file and
                // sets resultSaved, and on failure it only logs. duration is divided by 1000 and
                // printed as seconds, so 3450 prints duration=3.5s.
                voiceService.stop { result ->
                    result.onSuccess { r ->
                        lastText    = r.text
                        audioFile   = r.audioFile
                        resultSaved = true
                        log("stop 成功 → text=\"${r.text}\" duration=${"%.1f".format(r.duration / 1000f)}s")
                    }
                    result.onFailure { e ->
                        log("stop 失败 → ${e.message}")
                    }
                }
            }

            VoiceButton(
                title    = "Cancel",
                color    = redErr,
                enabled  = state is VoiceInputState.Recording || state is VoiceInputState.Finishing,
                modifier = Modifier.weight(1f)
            ) {
                log("调用 cancel()")
                voiceService.cancel()
                // 已取消 serves as a marker that the final-result card checks first. The audio file
                // and resultSaved are left as they are.
                lastText    = "已取消"
            }
        }

        // ── 播放音频（独立行）────────────────────────────────────────────
        Spacer(Modifier.height(8.dp))
        VoiceButton(
            title    = "播放音频",
            color    = Color(0xFF663399),
            enabled  = audioFile != null,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Any earlier player is released before a new one is built. The new MediaPlayer is
            // stored in player only after prepare and start succeed, and it is released at once if
            // any step throws.
            audioFile?.let { file ->
                player?.release()
                val mp = MediaPlayer()
                try {
                    mp.setDataSource(file.absolutePath)
                    mp.prepare()
                    mp.start()
                    player = mp
                    log("播放音频: ${file.name}")
                } catch (e: Exception) {
                    mp.release()
                    log("播放失败 → ${e.message}")
                }
            }
        }

        // ── 最终结果 ─────────────────────────────────────────────────────
        SectionTitle("── 最终结果 ──", dim)
        InfoCard(bgColor = bgCard) {
            when {
                // Order matters here: the cancel marker is checked before resultSaved, so it wins
                // over a saved result. A saved but empty text is shown as no speech recognised,
                // together with the audio file name if one exists.
                lastText == "已取消" -> MonoText("已取消", dim)
                resultSaved && lastText.isNotEmpty() -> {
                    MonoText("文本: $lastText", white)
                    MonoText("音频: ${audioFile?.name ?: "未保存"}", white)
                }
                resultSaved && lastText.isEmpty() -> {
                    MonoText("文本: （未识别到语音）", dim)
                    MonoText("音频: ${audioFile?.name ?: "未保存"}", white)
                }
                else -> MonoText("等待结果...", dim)
            }
        }

        // ── 日志输出 ─────────────────────────────────────────────────────
        SectionTitle("── 日志 ──", dim)
        // The log sits in a fixed 200dp area, and because entries are prepended the newest lines
        // are always at the top.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp)
                .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(6.dp))
                .padding(8.dp)
        ) {
            Text(
                text     = debugLog,
                color    = Color(0xFF44FF88),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp
            )
        }

        Spacer(Modifier.height(32.dp))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// 子组件
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun UsageGuideCard() {
    // Draws an orange-tinted card with a static monospace usage guide. Because the guide lines
    // start at column zero, trimIndent here only drops the blank first and last lines.
    val shape  = RoundedCornerShape(10.dp)
    val bgCard = Color(0xFFFF9500).copy(alpha = 0.12f)
    val borderColor = Color(0xFFFF9500).copy(alpha = 0.35f)

    // ── 使用说明卡片数据 ───────────────────────────────────────────────────
    val guideText = """
📋 使用说明

🔄 标准测试流程（讯飞引擎直接从 Start 开始）
  1. Start    ← 长按时调用（首次弹出麦克风权限，内部自动预热）
  2. 说话，观察"识别文本"区域实时更新
  3. Stop     ← 松开手指（获取最终文本+音频文件）
     Cancel  ← 上划取消（立即停止，丢弃所有内容）
  4. 播放音频 ← 验证录音文件完整性

ℹ️ Prepare 说明
  讯飞引擎：prepare() 是空操作，start() 内部自动预热，无需手动调用
  Android Speech：prepare() 检测识别可用性，可在进页面时提前调用

🧪 测试场景
  场景A 正常发送: Start → 说话 → Stop
  场景B 上划取消: Start → 说话 → Cancel

💡 真实接入代码（Android · 讯飞引擎）
  长    按: voiceService.start(context)
            // ⚡ 首次弹出麦克风权限，内部自动完成预热
  松    开: voiceService.stop { result -> … }
  上划取消: voiceService.cancel()
  退出页面: voiceService.cancel()
""".trimIndent()

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .background(bgCard, shape)
            .border(1.dp, borderColor, shape)
            .padding(12.dp)
    ) {
        Text(
            text       = guideText,
            color      = Color(0xFFFFD966),
            fontSize   = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 17.sp
        )
    }
}

/**
 * A small caption with 12dp above and 4dp below, used to head every section of the page.
 */
@Composable
private fun SectionTitle(title: String, color: Color) {
    Text(
        text     = title,
        color    = color,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
}

/**
 * A rounded full-width column whose content lambda runs in ColumnScope, so callers stack MonoText
 * lines or other children 4dp apart.
 */
@Composable
private fun InfoCard(
    bgColor: Color,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier            = Modifier
            .fillMaxWidth()
            .background(bgColor, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content             = content
    )
}

@Composable
private fun MonoText(text: String, color: Color) {
    Text(text = text, color = color, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}

/**
 * A button with a fixed height of 44dp. When disabled it keeps the same container colour at 30%
 * alpha, so each action stays recognisable while unavailable. The caller's modifier is extended
 * rather than replaced, so a weight(1f) passed in from a Row still applies.
 */
@Composable
private fun VoiceButton(
    title    : String,
    color    : Color,
    enabled  : Boolean,
    modifier : Modifier = Modifier,
    onClick  : () -> Unit
) {
    Button(
        onClick            = onClick,
        modifier           = modifier.height(44.dp),
        enabled            = enabled,
        shape              = RoundedCornerShape(8.dp),
        colors             = ButtonDefaults.buttonColors(
            containerColor         = color,
            disabledContainerColor = color.copy(alpha = 0.3f)
        )
    ) {
        Text(title, color = Color.White, fontSize = 14.sp)
    }
}

/*
 * Builds the in-app debug overlay: a scrim over the page and a panel that a remembered page value
 * switches between a home page and three tool pages. The home page switches the server environment
 * and restarts the app, and toggles the tracking vendor's debug mode. It also opens the log and
 * voice pages and starts a share test for each platform. Tool pages return home through the same
 * backHome lambda. A helper at the end renders the app icon to PNG bytes.
 */
package com.lorvoro.nook_client.debug

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.debug.EnvManager
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.share.SharePlatform
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

private val OVERLAY_SCRIM = Color(0x99000000)
private val PANEL_BG = Color(0xFF1E1E1E)
private val BUTTON_BG = Color(0xFF333333)
private val ACCENT = Color(0xFF3B82F6)
private val TEXT_DIM = Color(0xFF888888)

/** 调试面板内的子页面 */
private enum class DebugPage { Home, Logcat, LogFiles, VoiceInput }

/** 分享缩略图用的 App 图标边长（像素） */
private const val APP_ICON_SIZE_PX = 144

/**
 * 全局调试面板覆盖层，由 BaseActivity 叠加在页面内容之上。
 *
 * 提供：环境切换（重启生效）、SolarEngine 调试模式、Logcat / 日志文件查看、日志上传、
 * 语音输入测试与分享测试。
 *
 * @param visible   是否显示；为 false 时不绘制任何内容
 * @param onDismiss 关闭面板
 */
@Composable
fun DebugPanelOverlay(
    visible: Boolean,
    onDismiss: () -> Unit,
) {
    // Returning before the remember call drops the page state while the panel is hidden, so each
    // time it is shown again it starts on Home.
    if (!visible) return
    var page by remember { mutableStateOf(DebugPage.Home) }
    val backHome = { page = DebugPage.Home }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OVERLAY_SCRIM)
            // Swallows taps so the page underneath does not react while the panel is open.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding(),
    ) {
        // Only the current page is in composition. Leaving a page disposes its remembered state
        // and cancels its effects and coroutines.
        when (page) {
            DebugPage.Home -> DebugPanelHome(onOpen = { page = it }, onDismiss = onDismiss)
            DebugPage.Logcat -> {
                // LaunchedEffect(Unit) calls start once each time the Logcat page enters
                // composition, including every reopening.
                LaunchedEffect(Unit) { LogcatRingBuffer.start() }
                LogcatViewerPage(onDismiss = backHome)
            }
            DebugPage.LogFiles -> LogViewerPage(onDismiss = backHome)
            DebugPage.VoiceInput -> {
                // VoiceInputTestPage cancels the service when it leaves composition.
                val voiceService = remember {
                    VoiceInputServiceImpl(
                        engine = IFlytekASREngine(
                            IFlytekASREngine.Config(
                                appID = "YOUR_IFLYTEK_APP_ID",
                                apiKey = "YOUR_IFLYTEK_API_KEY",
                            )
                        )
                    )
                }
                VoiceInputTestPage(voiceService = voiceService, onDismiss = backHome)
            }
        }
    }
}

@Composable
private fun DebugPanelHome(onOpen: (DebugPage) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both values are read when the home page enters composition. After that they change only
    // through the controls below, and returning from a tool page reads them again.
    var currentEnv by remember { mutableStateOf(EnvManager.getCurrentEnv()) }
    var solarDebug by remember { mutableStateOf(SolarEngineDebugModeStore.isDebugModelEnabled()) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(PANEL_BG)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "调试面板",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            Text("关闭", color = ACCENT, fontSize = 14.sp, modifier = Modifier.clickable { onDismiss() })
        }

        DebugSectionTitle("环境（切换后重启 App）")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            EnvManager.Env.entries.forEach { env ->
                DebugButton(
                    label = env.label,
                    selected = env == currentEnv,
                    modifier = Modifier.weight(1f),
                ) {
                    // Tapping the current environment does nothing. Otherwise the choice is saved
                    // before the restart, so the relaunched app can read it, and the highlight
                    // moves to the chosen button.
                    if (env != currentEnv) {
                        EnvManager.setCurrentEnv(env)
                        currentEnv = env
                        EnvManager.restartApp(context)
                    }
                }
            }
        }
        Text("API: ${EnvManager.getApiUrl()}", color = TEXT_DIM, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        Text("WS: ${EnvManager.getWsUrl()}", color = TEXT_DIM, fontSize = 11.sp)

        DebugSectionTitle("埋点")
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("SolarEngine 调试模式", color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // A toggle writes the stored flag and tells Tracker before updating the switch, so the
            // stored value, the tracker and the switch agree.
            Switch(
                checked = solarDebug,
                onCheckedChange = { enabled ->
                    SolarEngineDebugModeStore.setDebugModelEnabled(enabled)
                    Tracker.setVendorDebugModeEnabled(enabled)
                    solarDebug = enabled
                },
            )
        }

        DebugSectionTitle("日志")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DebugButton("Logcat", modifier = Modifier.weight(1f)) { onOpen(DebugPage.Logcat) }
            DebugButton("日志文件", modifier = Modifier.weight(1f)) { onOpen(DebugPage.LogFiles) }
        }

        DebugSectionTitle("语音输入")
        DebugButton("语音输入测试", modifier = Modifier.fillMaxWidth()) { onOpen(DebugPage.VoiceInput) }

        DebugSectionTitle("分享测试")
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SharePlatform.entries.forEach { platform ->
                DebugButton(platform.name, modifier = Modifier.weight(1f)) {
                    // The share test needs a BaseActivity. If the composition's context is not
                    // one, for example a wrapped context, a toast is shown and nothing is
                    // launched.
                    val activity = context as? BaseActivity
                    if (activity == null) {
                        ToastUtils.showShort("当前页面不支持分享")
                    } else {
                        // The coroutine belongs to the home page's scope. It is cancelled if the
                        // user switches page or closes the panel before it finishes.
                        scope.launch { shareDebugAction(context, null, activity, platform) }
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun DebugSectionTitle(title: String) {
    Text(
        title,
        color = TEXT_DIM,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
}

@Composable
private fun DebugButton(
    label: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // The passed modifier, such as a row weight, comes first. Clip precedes background and
    // clickable, so the colour and ripple follow the rounded corners, and the inner padding is
    // part of the tappable area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) ACCENT else BUTTON_BG)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 13.sp)
    }
}

/**
 * 把 App 图标绘制成 [APP_ICON_SIZE_PX] 见方的 PNG，用作分享缩略图；读取失败返回 null。
 */
internal fun loadAppIconAsPngBytes(context: Context): ByteArray? = runCatching {
    // runCatching covers every step, so any exception while loading, drawing or compressing the
    // icon makes the result null instead of throwing.
    val drawable = context.packageManager.getApplicationIcon(context.packageName)
    val bitmap = Bitmap.createBitmap(APP_ICON_SIZE_PX, APP_ICON_SIZE_PX, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // The icon is stretched over the whole 144 by 144 bitmap, whatever its own size or aspect
    // ratio.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    val out = ByteArrayOutputStream()
    // PNG is lossless, so the quality argument of 100 does not change the output.
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    // The bitmap is recycled once compressed, because the stream already holds the encoded bytes.
    bitmap.recycle()
    out.toByteArray()
}.getOrNull()

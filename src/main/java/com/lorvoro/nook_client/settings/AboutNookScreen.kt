/*
 * Builds a Compose "about" screen: a header with a back button and centered title, then a white
 * rounded card of tappable rows for the user agreement, privacy policy and record info, each
 * handed to a caller-supplied callback. Ten taps on the screen background unlock a hidden
 * upload-log row that calls LogUtil.uploadLogFile, guarded by a local busy flag, LogUtil's
 * in-progress check and its cooldown. Once unlocked, a copy-link row also appears if an upload URL
 * is known. That URL comes either from LogUtil when the screen first composes or from a successful
 * upload here, and the row copies it to the clipboard. All of this state lives in remembered
 * mutable states that are local to this composable, so it resets whenever the screen leaves
 * composition.
 */
package com.lorvoro.nook_client.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.utils.showShortToast
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared dimensions and colors for the card, its rows and the dividers between them, so every row
 * lines up with the card's 16dp horizontal inset.
 */
private val AboutCardRadius = 24.dp
private val AboutHorizontalPadding = 16.dp
private val AboutListTitleColor = ColorPalette.surfaceSlate0F172A
private val AboutDividerColor = Color(0xFFE5E5EB)

private val AboutCardShadowElevation = 2.dp
/**
 * The same 5% black is used for both ambient and spot shadow colors, so the 2dp card shadow stays
 * faint.
 */
private val AboutCardShadowColor = Color.Black.copy(alpha = 0.05f)

@Composable
fun AboutNookScreen(
    onBack: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    onRecordInfoClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is captured here because click lambdas and upload callbacks run outside
    // composition, where only context.getString can resolve strings.
    val context = LocalContext.current
    
    // 显示日志相关状态
    val logUnlocked = remember { mutableStateOf(false) }
    // Counts background taps toward unlocking; it is never reset, so the count only matters until
    // it reaches 10.
    val tapCount = remember { mutableStateOf(0) }
    // True while an upload started from this screen is waiting for its callback; it drives the
    // spinner and blocks repeat taps.
    val isUploading = remember { mutableStateOf(false) }
    // These three values are read from LogUtil only on first composition; after that only the
    // success callback below updates them.
    val lastLogUrl = remember { mutableStateOf(LogUtil.getLastLogUrl()) }
    val lastFileName = remember { mutableStateOf(LogUtil.getLastOriginalFileName()) }
    val lastUploadTime = remember { mutableStateOf(LogUtil.getLastUploadTimestamp()) }
    
    // 显示日志相关条目：已开启 且 已有上传记录
    val showLog = logUnlocked.value && lastLogUrl.value != null
    
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars)
            .clickable { 
                // After unlocking, further taps are ignored, so the enabled toast appears only
                // once per screen visit.
                if (!logUnlocked.value) {
                    tapCount.value++
                    if (tapCount.value >= 10) {
                        logUnlocked.value = true
                        val toast = context.getString(
                            R.string.about_nook_upload_log_toast_enabled,
                        )
                        showShortToast(toast)
                    }
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header row: the weighted title takes the space between the back button and the fixed
        // 40dp spacer on the right, which pulls the centered text toward the row's middle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NookCircleBackButton(onClick = onBack)
            Text(
                text = stringResource(id = R.string.about_nook_title),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Spacer(modifier = Modifier.width(40.dp))
        }

        // Padding comes before the shadow so the shadow sits inside the screen margins. The clip
        // comes before the white background so the fill follows the 24dp rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AboutHorizontalPadding, vertical = 8.dp)
                .shadow(
                    AboutCardShadowElevation,
                    RoundedCornerShape(AboutCardRadius),
                    ambientColor = AboutCardShadowColor,
                    spotColor = AboutCardShadowColor,
                )
                .clip(RoundedCornerShape(AboutCardRadius))
                .background(Color.White),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the first row skips its top divider, so dividers appear only between rows,
            // never above the first.
            AboutNookRow(
                title = stringResource(id = R.string.login_agreement_link_user),
                onClick = onUserAgreementClick,
                showTopDivider = false,
            )
            AboutNookRow(
                title = stringResource(id = R.string.login_agreement_link_privacy),
                onClick = onPrivacyPolicyClick,
                showTopDivider = true,
            )
            AboutNookRow(
                title = stringResource(id = R.string.about_nook_record_info),
                onClick = onRecordInfoClick,
                showTopDivider = true,
            )
            // 隐藏入口开启后，显示上传日志条目
            if (logUnlocked.value) {
                // Both strings are resolved here because stringResource is composable and cannot
                // be called inside the plain click lambda below.
                val uploadTitle = stringResource(id = R.string.about_nook_upload_log_title)
                val inProgressHint = stringResource(id = R.string.about_nook_upload_log_uploading_hint)
                // Three gates run in order. A local upload in flight ignores the tap silently. A
                // LogUtil upload already running shows a toast. A positive cooldown shows a toast
                // with the seconds left: with 30 left, the cooldown string is formatted with 30.
                // Only when all three pass does an upload start.
                val onUploadLog: () -> Unit = {
                    if (!isUploading.value) {
                        if (LogUtil.isUploadInProgress()) {
                            val toast = context.getString(R.string.about_nook_upload_log_in_progress)
                            showShortToast(toast)
                        } else {
                            val cooldown = LogUtil.getUploadCooldownSeconds()
                            if (cooldown > 0) {
                                val toast = context.getString(
                                    R.string.about_nook_upload_log_cooldown,
                                    cooldown,
                                )
                                showShortToast(toast)
                            } else {
                                // The flag is set before the upload call, so a second tap made
                                // while waiting for the callback hits the first gate and does
                                // nothing.
                                isUploading.value = true
                                // Both callback paths clear isUploading, so the spinner stops
                                // however the upload ends.
                                LogUtil.uploadLogFile(object : LogUtil.UploadCallback {
                                    override fun onSuccess(logUrl: String?, originalFileName: String?, fileSize: Long) {
                                        isUploading.value = false
                                        // A success with a null URL is reported as a failure and
                                        // leaves the previous record in place.
                                        if (logUrl != null) {
                                            lastLogUrl.value = logUrl
                                            lastFileName.value = originalFileName
                                            // The upload time is taken from the device clock when
                                            // the callback runs, not from LogUtil.
                                            lastUploadTime.value = System.currentTimeMillis()
                                            val toast = context.getString(R.string.about_nook_upload_log_success)
                                            showShortToast(toast)
                                        } else {
                                            val toast = context.getString(R.string.about_nook_upload_log_failed)
                                            showShortToast(toast)
                                        }
                                    }
                                    
                                    override fun onFailure() {
                                        isUploading.value = false
                                        val toast = context.getString(R.string.about_nook_upload_log_failed)
                                        showShortToast(toast)
                                    }
                                })
                            }
                        }
                    }
                }
                // While uploading, the row swaps its arrow for a spinner and shows the in-progress
                // hint under the title.
                AboutNookRow(
                    title = uploadTitle,
                    onClick = onUploadLog,
                    showTopDivider = true,
                    showLoading = isUploading.value,
                    hint = inProgressHint,
                )
                // 显示最近一次上传信息（如果有）
                if (showLog) {
                    // showLog already requires a non-null URL, so the empty-string fallback only
                    // satisfies the non-null parameter type.
                    val logUrl = lastLogUrl.value ?: ""
                    // The subtitle is the file name, then two spaces, then the formatted time, and
                    // each piece is optional. For example, a null name with timestamp 0 gives an
                    // empty string, so the row shows no subtitle line at all.
                    val parts = buildString {
                        lastFileName.value?.let { append(it) }
                        val timeStr = formatUploadTime(lastUploadTime.value)
                        if (timeStr.isNotEmpty()) {
                            if (isNotEmpty()) append("  ")
                            append(timeStr)
                        }
                    }
                    // The lambda reads the current state value when tapped rather than the logUrl
                    // captured above. It copies that value as plain text labeled "log_url" and
                    // confirms with a toast.
                    val onCopyLink: () -> Unit = {
                        lastLogUrl.value?.let { url ->
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("log_url", url))
                            val toast = context.getString(R.string.about_nook_copy_log_copied)
                            showShortToast(toast)
                        }
                    }
                    AboutNookCopyLogRow(
                        logUrl = logUrl,
                        subtitle = parts,
                        onClick = onCopyLink,
                        showTopDivider = true,
                    )
                }
            }
        }
    }
}

/**
 * A generic card row with an optional top divider, a single-line ellipsized title, and a trailing
 * arrow or, while loading, a spinner. The hint line shows only when loading is on and a hint was
 * given.
 */
@Composable
private fun AboutNookRow(
    title: String,
    onClick: () -> Unit,
    showTopDivider: Boolean,
    showLoading: Boolean = false,
    hint: String? = null,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        if (showTopDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = AboutHorizontalPadding),
                thickness = 1.dp,
                color = AboutDividerColor,
            )
        }
        // clickable is applied before padding, so the whole padded area, not just the text,
        // responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = AboutHorizontalPadding, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted column takes all width left by the trailing icon, so long titles are
            // ellipsized instead of pushing the icon off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = AboutListTitleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 24.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Without a hint, a loading row shows only the spinner, with no text under the
                // title.
                if (showLoading && hint != null) {
                    Text(
                        text = hint,
                        modifier = Modifier.padding(top = 2.dp),
                        color = AboutListTitleColor.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (showLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .size(16.dp),
                    color = ColorPalette.theme,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    painter = painterResource(id = R.drawable.ic_arrow_right),
                    contentDescription = null,
                    modifier = Modifier.size(width = 7.4.dp, height = 12.dp),
                    tint = ColorPalette.profileTextPlaceholder,
                )
            }
        }
    }
}

/** 复制日志链接行：下方一行显示文件名 + 时间 */
@Composable
private fun AboutNookCopyLogRow(
    logUrl: String,
    subtitle: String,
    onClick: () -> Unit,
    showTopDivider: Boolean,
) {
    // The layout matches AboutNookRow but uses 12dp vertical padding instead of 16dp and has room
    // for a second line of text.
    Column(modifier = Modifier.fillMaxWidth()) {
        if (showTopDivider) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = AboutHorizontalPadding),
                thickness = 1.dp,
                color = AboutDividerColor,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = AboutHorizontalPadding, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(id = R.string.about_nook_copy_log_title),
                    color = AboutListTitleColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 24.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With an empty subtitle, both the spacer and the second text are left out, so the
                // row holds only the title.
                if (subtitle.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = subtitle,
                        color = ColorPalette.profileTextPlaceholder,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The fixed 8dp gap keeps a long title or subtitle from running into the arrow, since
            // this row has no padded spinner slot.
            Spacer(modifier = Modifier.width(8.dp))
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size(width = 7.4.dp, height = 12.dp),
                tint = ColorPalette.profileTextPlaceholder,
            )
        }
    }
}

/** 格式化上传时间为 "MM-dd HH:mm" */
private fun formatUploadTime(timestamp: Long): String {
    // Zero means no recorded upload. Returning an empty string makes the subtitle builder skip the
    // time. The fixed Locale.CHINA keeps the pattern's output independent of the device language,
    // while the device's default time zone still applies.
    if (timestamp == 0L) return ""
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(timestamp))
}

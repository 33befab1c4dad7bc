/*
 * Decides whether task reminders can post notifications, opens the system settings when they
 * cannot, and draws a tappable banner that asks the user to turn them on. areNotificationsAllowed
 * needs both the runtime permission and the app-level notification switch. Below Android 13 the
 * runtime permission counts as granted. shouldRequestPostNotificationsRuntime tells a caller
 * whether a permission request can still be made, or whether only the settings page is left. The
 * banner holds no permission logic: a tap anywhere on it just calls onOpenSettings.
 */
package com.lorvoro.nook_client.page.home.task

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * 任务提醒所需的通知权限：Android 13+ 的 POST_NOTIFICATIONS 运行时权限与系统「允许通知」开关。
 */
object TaskNotificationPermission {

    /** 系统层面允许本应用发通知（含运行时权限与应用通知开关）。 */
    fun areNotificationsAllowed(context: Context): Boolean =
        isPostNotificationsRuntimeGranted(context) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** Android 13 以下没有运行时权限，视为已授予。 */
    fun isPostNotificationsRuntimeGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** 仅当系统支持且尚未授予时才需要发起运行时申请；否则只能去设置页开启。 */
    fun shouldRequestPostNotificationsRuntime(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isPostNotificationsRuntimeGranted(context)

    /** 打开本应用的通知设置页；不支持时退回应用详情页。 */
    fun openAppNotificationSettings(context: Context) {
        // On Android 8.0 and later the app's own notification settings screen is opened directly,
        // naming the app through the package extra. Older releases lack that screen, so they get
        // the app details page, addressed by a package: URI.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
        // Starting an activity from a context that is not an Activity, such as the application,
        // requires FLAG_ACTIVITY_NEW_TASK. An Activity context leaves the flag off, so the
        // settings screen opens in the app's current task.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If startActivity throws, for example because nothing handles the notification-settings
        // action, the code retries with the app details page. The retry always carries NEW_TASK.
        runCatching { context.startActivity(intent) }.onFailure {
            val fallback = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failure of the fallback is swallowed as well. The method therefore never throws;
            // at worst no screen opens.
            runCatching { context.startActivity(fallback) }
        }
    }
}

/** 通知未开启时的提示条：说明文字 +「去开启」。 */
@Composable
fun TaskNotificationPermissionBanner(
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole row is the click target, not only the "open" text. clip comes before background
    // and clickable, so both the tinted fill and the press ripple keep the 8dp rounded corners.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(ColorPalette.warning.copy(alpha = 0.12f))
            .clickable(onClick = onOpenSettings)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width the action text does not use, so a long
        // message wraps instead of pushing the action text off the row.
        Text(
            text = stringResource(R.string.task_quick_create_reminder_notif_banner_message),
            modifier = Modifier.weight(1f),
            color = ColorPalette.textPrimary,
            fontSize = 13.sp,
            fontFamily = pingFangScFontFamily,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.task_quick_create_reminder_notif_banner_open),
            color = ColorPalette.primaryBlue,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
        )
    }
}

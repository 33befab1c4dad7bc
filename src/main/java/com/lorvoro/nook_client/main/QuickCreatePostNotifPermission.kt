/*
 * Carries out a deferred notification-permission request once the user is on the task tab. A
 * pending flag starts the effect, and the flag is cleared before acting so each request runs once.
 * The effect then launches the POST_NOTIFICATIONS runtime dialog or opens the app's notification
 * settings.
 */
package com.lorvoro.nook_client.main

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.page.home.task.TaskNotificationPermission

@Composable
internal fun requestQuickCreatePostNotifPermission(
    onTaskTab: Boolean,
    pageContext: Context,
    postNotificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    pendingQuickCreatePostNotifLaunch: MutableState<Boolean>,
) {
    // Keying on the tab and the flag restarts the effect when either changes. A flag set while off
    // the task tab therefore waits until the task tab is shown.
    LaunchedEffect(
        onTaskTab,
        pendingQuickCreatePostNotifLaunch.value,
    ) {
        if (!pendingQuickCreatePostNotifLaunch.value || !onTaskTab) return@LaunchedEffect
        pendingQuickCreatePostNotifLaunch.value = false
        if (TaskNotificationPermission.shouldRequestPostNotificationsRuntime(pageContext)) {
            postNotificationsPermissionLauncher.launch(
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } else {
            TaskNotificationPermission.openAppNotificationSettings(pageContext)
        }
    }
}

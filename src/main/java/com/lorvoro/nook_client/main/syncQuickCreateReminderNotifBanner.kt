/*
 * Hides the reminder notification banner once notifications are allowed while the quick-create
 * input is open. This function only ever hides the banner and never shows it.
 */
package com.lorvoro.nook_client.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lorvoro.nook_client.page.home.HomeUiState
import com.lorvoro.nook_client.page.home.task.TaskNotificationPermission

/**
 * 快捷输入开着时，如果通知已经允许，自动把提示条收起来。
 */
internal fun syncQuickCreateReminderNotifBanner(
    pageContext: Context,
    homeUiState: androidx.compose.runtime.State<HomeUiState>,
    showQuickCreateReminderNotifBanner: MutableState<Boolean>
) {
    if (!homeUiState.value.showTaskQuickCreateInput) return
    // The permission is checked only while the banner is visible, so a hidden banner costs no
    // query.
    if (showQuickCreateReminderNotifBanner.value &&
        TaskNotificationPermission.areNotificationsAllowed(pageContext)
    ) {
        showQuickCreateReminderNotifBanner.value = false
    }
}

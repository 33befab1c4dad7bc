/*
 * Tip banner data: a pending count plus move-to-today and dismiss callbacks.
 */
package com.lorvoro.nook_client.page.home.task

data class TaskTipBannerState(
    val pendingCount: Int,
    val onMoveToToday: () -> Unit,
    val onDismiss: () -> Unit,
)

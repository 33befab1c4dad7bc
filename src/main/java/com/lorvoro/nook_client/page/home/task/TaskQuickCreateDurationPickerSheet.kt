/*
 * Shows the estimated-duration picker for quick task creation as a bottom sheet with an hour wheel
 * and a five-minute wheel. The current custom label is parsed into starting wheel indices, the
 * shared sheet coerces every selection through the duration clamping rules, and the confirmed
 * indices are turned into a minute count for the caller.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.MultiColumnPickerBottomSheet
import com.lorvoro.nook_client.ui.components.MultiColumnPickerWheelChrome

/**
 * 快速创建 Task：预计耗时 — 底部为统一滚轮底栏（时 / 分两列），基于 [MultiColumnPickerBottomSheet]。
 *
 * @param initialCustomDurationLabel 与列表项一致的 i18n 文案（如「0小时20分钟」），可为 null；用于打开时对齐两列。
 */
@Composable
fun TaskQuickCreateDurationPickerBottomSheet(
    visible: Boolean,
    title: String,
    initialCustomDurationLabel: String?,
    showCloseButton: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // 25 labels for 0 through 24 hours; the index equals the hour.
    val hourLabels = (0..24).map { stringResource(R.string.task_quick_create_duration_picker_hour, it) }
    // 12 labels for 0, 5, …, 55 minutes; the index times 5 gives the minutes.
    val minuteLabels = (0 until 12).map { stringResource(R.string.task_quick_create_duration_picker_minute, it * 5) }
    val columns = listOf(hourLabels, minuteLabels)

    // Recomputed only when the label changes; a null or unparseable label starts at indices (0,
    // 6), i.e. 30 minutes.
    val initialIndices = remember(initialCustomDurationLabel) {
        val (h, m) = quickCreateDurationPickerInitialIndices(initialCustomDurationLabel)
        listOf(h, m)
    }

    MultiColumnPickerBottomSheet(
        visible = visible,
        columns = columns,
        initialSelection = initialIndices,
        loopEnabled = listOf(true, true),
        title = title,
        showCloseButton = showCloseButton,
        onDismiss = onDismiss,
        onConfirm = { indices ->
            val hi = indices.getOrElse(0) { 0 }
            val mi = indices.getOrElse(1) { 0 }
            onConfirm(minutesFromQuickCreateDurationPickerIndices(hi, mi))
        },
        selectionCoercion = ::clampQuickCreateDurationPickerSelection,
        wheelChrome = MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime,
        confirmButtonLabel = stringResource(R.string.common_dialog_confirm),
    )
}

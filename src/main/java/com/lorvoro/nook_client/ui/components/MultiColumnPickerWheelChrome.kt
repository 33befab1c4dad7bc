/*
 * Selects the visual style of a multi-column wheel picker's selected row.
 */
package com.lorvoro.nook_client.ui.components

/**
 * 多列滚轮选中行的视觉样式。
 */
enum class MultiColumnPickerWheelChrome {
    Standard,
    TaskQuickCreateReminderTime,
}

/*
 * Estimated-duration choices: none, 10, 20 or 30 minutes, or a custom label.
 */
package com.lorvoro.nook_client.page.home.task

/** 快速创建 Task「预计耗时」的展示预设。 */
enum class TaskQuickCreateDurationPreset {
    None,
    Min10,
    Min20,
    Min30,
    Custom,
}

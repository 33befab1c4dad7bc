/*
 * Holds one task row's display text, a typed status beside a raw integer status, reward tags and
 * an optional reminder label.
 */
package com.lorvoro.nook_client.page.home.task

data class PlanTaskItem(
    val taskId: Long,
    val title: String,
    val taskTitle: String = "",
    val taskDesc: String = "",
    val estimatedTime: String = "",
    val rewardText: String = "",
    val status: TaskStatus = TaskStatus.NOT_STARTED,
    val statusRaw: Int = 0,
    val taskBenefits: String = "",
    val rewardTags: List<TaskRewardTagUi> = emptyList(),
    val reminderTimeLabel: String? = null
)

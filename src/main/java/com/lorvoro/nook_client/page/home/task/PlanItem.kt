/*
 * Holds one plan with its phase id, its completed and total progress counts, and the tasks listed
 * for today.
 */
package com.lorvoro.nook_client.page.home.task

data class PlanItem(
    val id: String,
    val phaseId: String,
    val name: String,
    val subtitle: String,
    val progressCompleted: Int,
    val progressTotal: Int,
    val todayTasks: List<PlanTaskItem>
)

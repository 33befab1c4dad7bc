/*
 * Counts today's tasks across all plans by status and maps those counts to a hint string;
 * planStatusText takes the TodayTaskStats that computeTodayTaskStats builds.
 */
package com.lorvoro.nook_client.page.home.task

import android.app.Application
import com.lorvoro.nook_client.R

object TaskPlanMetrics {

    /**
     * Every task adds to total while NOT_STARTED adds to nothing else; for the preview plans this
     * gives total 7, completed 3, abandoned 1.
     */
    fun computeTodayTaskStats(plans: List<PlanItem>): TodayTaskStats {
        var total = 0
        var completed = 0
        var abandoned = 0
        plans.forEach { plan ->
            plan.todayTasks.forEach { task ->
                total++
                when (task.status) {
                    TaskStatus.COMPLETED -> completed++
                    TaskStatus.ABANDONED -> abandoned++
                    TaskStatus.NOT_STARTED -> Unit
                }
            }
        }
        return TodayTaskStats(total = total, completed = completed, abandoned = abandoned)
    }

    fun planStatusText(stats: TodayTaskStats, app: Application): String =
        when {
            stats.total == 0 -> app.getString(R.string.task_plan_hint_start)

            // Checked before the all-done branch, so a day with nothing pending but some abandoned
            // tasks gets its own hint.
            stats.pending == 0 && stats.abandoned > 0 -> app.getString(R.string.task_plan_hint_no_pending)

            stats.pending == 0 -> app.getString(R.string.task_plan_hint_all_done)

            else -> app.getString(R.string.task_plan_hint_remaining, stats.pending)
        }
}

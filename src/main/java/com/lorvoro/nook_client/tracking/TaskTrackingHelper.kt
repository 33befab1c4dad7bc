/*
 * Reports task-page actions as structured events. Each public method resolves a task id and title,
 * builds a context object, flattens it with toMap, and passes it to trackBehavior along with a
 * scene, result and purpose. Completion and previous-day completion each have two overloads that
 * send the same scene and result: one takes a PlanTaskItem, the other a UserTaskPersonalDetail
 * with an OnlineTaskItem fallback. The shared file-level timeFormatter stamps completion and
 * abandon events with the current time. computeOverdueHours and parseHoursSince derive whole-hour
 * ages that are clamped so they never fall below zero.
 */
package com.lorvoro.nook_client.tracking

import com.lorvoro.nook_client.page.home.task.PlanTaskItem
import com.lorvoro.nook_client.page.online.OnlineTaskItem
import com.lorvoro.nook_client.page.online.TalentStats
import com.lorvoro.nook_client.page.online.data.model.UserTaskPersonalDetail
import com.lorvoro.nook_client.tracking.model.ReviewAction
import com.lorvoro.nook_client.tracking.model.Scene
import com.lorvoro.nook_client.tracking.model.StandardTrackPurpose
import com.lorvoro.nook_client.tracking.model.StandardTrackResult
import com.lorvoro.nook_client.tracking.model.TaskExecutionAction
import com.lorvoro.nook_client.tracking.model.TrackPurpose
import com.lorvoro.nook_client.tracking.model.TrackResult
import com.lorvoro.nook_client.tracking.model.context.AbandonTaskContext
import com.lorvoro.nook_client.tracking.model.context.ClickSixDimensionContext
import com.lorvoro.nook_client.tracking.model.context.CompletePreviousTaskContext
import com.lorvoro.nook_client.tracking.model.context.CompleteTodayTaskContext
import com.lorvoro.nook_client.tracking.model.context.ViewTaskHelpContext
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * 任务侧埋点 Helper。
 */
object TaskTrackingHelper {

    /**
     * Detail fields take priority over the fallback. taskId is null when both sources are null,
     * and the title uses the fixed default text only when neither description is non-blank.
     */
    fun trackCompletion(detail: UserTaskPersonalDetail?, fallback: OnlineTaskItem?) {
        val taskId = detail?.id?.toString() ?: fallback?.taskId
        val taskTitle = detail?.taskDesc?.ifBlank { null }
            ?: fallback?.taskDesc?.ifBlank { null }
            ?: "\u672a\u77e5\u4efb\u52a1"
        // Formatted in the device's default time zone as year/month/day with a 24-hour clock.
        val nowTime = timeFormatter.format(Date())
        // Apart from id, title and time, every positional field is sent as an empty string or
        // zero.
        trackBehavior(
            scene = Scene.TaskExecution(TaskExecutionAction.CompleteTodayTask),
            result = TrackResult.standard(StandardTrackResult.DoneToday),
            purpose = TrackPurpose.standard(StandardTrackPurpose.RecordSelfDiscipline),
            context = CompleteTodayTaskContext(
                taskId,
                taskTitle,
                "",
                "",
                nowTime,
                "",
                0,
                "",
                ""
            ).toMap()
        )
    }

    /**
     * Sends the same event as the overload above, built from a plan item whose id is always
     * present; a blank title becomes the fixed default text.
     */
    fun trackCompletion(task: PlanTaskItem, selectedDate: LocalDate) {
        val nowTime = timeFormatter.format(Date())
        trackBehavior(
            scene = Scene.TaskExecution(TaskExecutionAction.CompleteTodayTask),
            result = TrackResult.standard(StandardTrackResult.DoneToday),
            purpose = TrackPurpose.standard(StandardTrackPurpose.RecordSelfDiscipline),
            context = CompleteTodayTaskContext(
                task.taskId.toString(),
                task.title.ifBlank { "\u672a\u77e5\u4efb\u52a1" },
                "",
                "",
                nowTime,
                "",
                0,
                "",
                ""
            ).toMap()
        )
    }

    /**
     * Reports completing a task for a past date. The selected date is sent as ISO text and is also
     * the basis for the overdue hours.
     */
    fun trackCompletePreviousTask(task: PlanTaskItem, selectedDate: LocalDate) {
        val now = LocalDateTime.now()
        val nowTime = timeFormatter.format(Date())
        trackBehavior(
            scene = Scene.TaskExecution(TaskExecutionAction.CompletePreviousTask),
            result = TrackResult.standard(StandardTrackResult.DonePrevious),
            purpose = TrackPurpose.standard(StandardTrackPurpose.IdentifyHighResilienceTask),
            context = CompletePreviousTaskContext(
                task.taskId.toString(),
                task.title.ifBlank { "\u672a\u77e5\u4efb\u52a1" },
                "",
                "",
                nowTime,
                computeOverdueHours(selectedDate, now),
                selectedDate.toString(),
                "",
                "",
                null
            ).toMap()
        )
    }

    /**
     * Resolves id and title the same way as trackCompletion(detail, fallback), and uses targetDate
     * for both the overdue hours and the date text.
     */
    fun trackCompletePreviousTask(detail: UserTaskPersonalDetail?, fallback: OnlineTaskItem?, targetDate: LocalDate) {
        val taskId = detail?.id?.toString() ?: fallback?.taskId
        val taskTitle = detail?.taskDesc?.ifBlank { null }
            ?: fallback?.taskDesc?.ifBlank { null }
            ?: "\u672a\u77e5\u4efb\u52a1"
        val now = LocalDateTime.now()
        val nowTime = timeFormatter.format(Date())
        trackBehavior(
            scene = Scene.TaskExecution(TaskExecutionAction.CompletePreviousTask),
            result = TrackResult.standard(StandardTrackResult.DonePrevious),
            purpose = TrackPurpose.standard(StandardTrackPurpose.IdentifyHighResilienceTask),
            context = CompletePreviousTaskContext(
                taskId,
                taskTitle,
                "",
                "",
                nowTime,
                computeOverdueHours(targetDate, now),
                targetDate.toString(),
                "",
                "",
                null
            ).toMap()
        )
    }

    fun trackAbandonTask(taskId: String?, taskTitle: String, taskDate: String?, createdAt: String?, reason: String = "") {
        // A null createdAt gives 0 without any parsing. Any other value goes through
        // parseHoursSince, which also returns 0 for blank or unparseable text.
        val hoursSinceCreated = if (createdAt != null) parseHoursSince(createdAt) else 0
        val nowTime = timeFormatter.format(Date())
        // A blank reason is sent as null, so the default empty argument never reaches the context
        // as an empty string.
        trackBehavior(
            scene = Scene.TaskExecution(TaskExecutionAction.AbandonTask),
            result = TrackResult.standard(StandardTrackResult.Abandoned),
            purpose = TrackPurpose.standard(StandardTrackPurpose.FilterInvalidGoal),
            context = AbandonTaskContext(
                taskId,
                taskTitle.ifBlank { "\u672a\u77e5\u4efb\u52a1" },
                "",
                nowTime,
                hoursSinceCreated,
                reason.ifBlank { null }
            ).toMap()
        )
    }

    /**
     * Task dimension is always empty here. Stay duration and the agent-suggestion flag pass through
     * unchanged.
     */
    fun trackViewTaskHelp(detail: UserTaskPersonalDetail?, fallback: OnlineTaskItem?, stayDurationSeconds: Double, viewedAgentSuggestion: Boolean) {
        // Id and title resolve exactly as in trackCompletion(detail, fallback).
        val taskId = detail?.id?.toString() ?: fallback?.taskId
        val taskTitle = detail?.taskDesc?.ifBlank { null }
            ?: fallback?.taskDesc?.ifBlank { null }
            ?: "\u672a\u77e5\u4efb\u52a1"
        trackBehavior(
            scene = Scene.TaskExecution(TaskExecutionAction.ViewTaskHelp),
            result = TrackResult.standard(StandardTrackResult.ViewHelp),
            purpose = TrackPurpose.standard(StandardTrackPurpose.JudgeTaskInterestOrAgentNeed),
            context = ViewTaskHelpContext(
                taskId = taskId,
                taskTitle = taskTitle,
                taskDimension = "",
                stayDuration = stayDurationSeconds,
                viewedAgentSuggestion = viewedAgentSuggestion
            ).toMap()
        )
    }

    /**
     * Reports a tap on the six-dimension view. Energy and progress are widened to Double, and the
     * third value is always 0.0.
     */
    fun trackClickSixDimension(energyValue: Int, planProgress: Float, talentStats: TalentStats?) {
        val sixDimScores = if (talentStats != null) {
            mapOf(
                "wealth" to talentStats.wealth,
                "emotion" to talentStats.emotion,
                "social" to talentStats.social,
                "art" to talentStats.art,
                "diet" to talentStats.diet,
                "sport" to talentStats.sport
            ).mapValues { it.value.toDouble() }
        } else {
            null
        }
        trackBehavior(
            scene = Scene.Review(ReviewAction.ClickSixDimension),
            result = TrackResult.standard(StandardTrackResult.ReviewSixDimension),
            purpose = TrackPurpose.standard(StandardTrackPurpose.TriggerSelfAwareness),
            context = ClickSixDimensionContext(
                energyValue.toDouble(),
                planProgress.toDouble(),
                0.0,
                sixDimScores
            ).toMap()
        )
    }
}

private const val UNKNOWN_DIMENSION = ""

/**
 * One formatter is shared by every timestamp in this file. Its slash pattern differs from the dash
 * pattern that parseHoursSince expects for createdAt.
 */
private val timeFormatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA)

/**
 * Counts whole hours past the end of targetDate at 23:59:59. For 10:00 the next day the gap is 10
 * hours 1 second, and toHours truncates this to 10; any time on or before the deadline gives 0.
 */
private fun computeOverdueHours(targetDate: LocalDate, now: LocalDateTime): Int {
    val dueTime = targetDate.atTime(23, 59, 59)
    return Duration.between(dueTime, now).toHours().toInt().coerceAtLeast(0)
}

/**
 * Returns null for null, blank or non-ISO text, because runCatching swallows the parse exception.
 */
fun parseTaskDate(value: String?): LocalDate? {
    if (value.isNullOrBlank()) return null
    return runCatching { LocalDate.parse(value, DateTimeFormatter.ISO_LOCAL_DATE) }.getOrNull()
}

/** 解析 "yyyy-MM-dd HH:mm:ss" 格式，计算距现在的小时数 */
private fun parseHoursSince(createdAt: String?): Int {
    // Null or blank input returns 0 before any formatter is built.
    if (createdAt.isNullOrBlank()) return 0
    return try {
        // A new formatter is built on every call; it uses the default locale and parses in the
        // default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Elapsed milliseconds are divided by 3,600,000 with integer truncation, so 90 minutes
        // gives 1. A creation time in the future produces a negative value, which is clamped to 0.
        val date = sdf.parse(createdAt) ?: return 0
        ((System.currentTimeMillis() - date.time) / 3_600_000).toInt().coerceAtLeast(0)
    } catch (_: Exception) {
        // Any parse failure yields 0, the same result as a missing timestamp, so callers cannot
        // tell the two apart.
        0
    }
}

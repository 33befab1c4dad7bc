/*
 * Maps personal plan phases and their task items into the plan list's PlanItem and PlanTaskItem
 * models, and converts talent and profile models into UI values. phasesToPlans maps each task
 * through mapPersonalTaskItem, then counts completed and pending tasks to fill the progress and
 * subtitle fields. Reward amounts come from a JSON string in taskReward. That string is parsed
 * with one shared Gson instance and list type, then summed into both a text label and a single
 * energy tag.
 */
package com.lorvoro.nook_client.page.home.task

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.page.online.TalentStats
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskItem
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskPhase
import com.lorvoro.nook_client.page.online.data.model.TalentInfoModel
import com.lorvoro.nook_client.page.online.data.model.TaskRewardItem
import com.lorvoro.nook_client.page.online.data.model.UserProfile
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl
import java.lang.reflect.Type
import java.time.LocalDateTime

/**
 * 个人/计划类任务：将 [PersonalTaskPhase] 与 [PersonalTaskItem] 映射为计划列表展示用的 [PlanItem] / [PlanTaskItem]。
 */
internal object TaskViewModelMapping {

    private val gson = Gson()
    /**
     * The TypeToken keeps the generic List<TaskRewardItem> type, which a plain class literal would
     * lose to erasure.
     */
    private val taskRewardListType: Type = object : TypeToken<List<TaskRewardItem>>() {}.type

    fun phasesToPlans(phases: List<PersonalTaskPhase>): List<PlanItem> {
        if (phases.isEmpty()) return emptyList()
        return phases.map { phase ->
            val rawTasks = phase.taskList.orEmpty().map { mapPersonalTaskItem(it) }
            val total = rawTasks.size
            // Only COMPLETED counts toward progress, so abandoned tasks stay in the total but not
            // in the completed count.
            val ok = rawTasks.count { it.status == TaskStatus.COMPLETED }
            PlanItem(
                id = phase.planId,
                phaseId = phase.phaseId,
                name = phase.phaseTitle,
                subtitle = buildPhaseSubtitle(phase.currentDay, rawTasks),
                progressCompleted = ok,
                progressTotal = total,
                todayTasks = rawTasks,
            )
        }
    }

    private fun buildPhaseSubtitle(currentDay: String, tasks: List<PlanTaskItem>): String {
        // Takes the number before the first slash as days persisted, so "3/21" gives 3, and a
        // non-numeric prefix gives 0.
        val day = currentDay.substringBefore("/").toIntOrNull() ?: 0
        val pending = tasks.count { it.status == TaskStatus.NOT_STARTED }
        // An empty task list never gets the all-done message, even though pending is 0 there too.
        return if (pending == 0 && tasks.isNotEmpty()) {
            "棒🎉，今日该计划全部任务已完成"
        } else {
            "加油，你已经坚持了${day}天，今日还需完成${pending}个任务"
        }
    }

    fun mapPersonalTaskItem(item: PersonalTaskItem): PlanTaskItem {
        // Raw statuses 1 and 2 both show as completed and 4 as abandoned. Every other value shows
        // as not started.
        val status = when (item.taskStatus) {
            1, 2 -> TaskStatus.COMPLETED
            4 -> TaskStatus.ABANDONED
            else -> TaskStatus.NOT_STARTED
        }
        return PlanTaskItem(
            taskId = item.taskId,
            title = item.taskTitle.orEmpty(),
            taskTitle = item.taskTitle.orEmpty(),
            taskDesc = item.taskDesc.orEmpty(),
            estimatedTime = item.estimatedDuration.orEmpty(),
            rewardText = parseTaskRewardToLabel(item.taskReward),
            status = status,
            statusRaw = item.taskStatus,
            taskBenefits = item.taskBenefits.orEmpty(),
            rewardTags = buildAggregatedRewardTags(item.taskReward),
            reminderTimeLabel = parseTaskListReminderTimeLabel(item.reminderAt),
        )
    }

    /** 将 ISO 日期时间解析为 "H:mm"，为空或解析失败时返回 null。 */
    private fun parseReminderTimeOrNull(reminderAt: String?): String? {
        if (reminderAt.isNullOrBlank()) return null
        return runCatching {
            val time = LocalDateTime.parse(reminderAt)
            "${time.hour}:${time.minute.toString().padStart(2, '0')}"
        }.getOrNull()
    }

    private fun parseTaskRewardToLabel(taskReward: String?): String {
        val total = sumTaskRewardAmount(parseTaskRewardList(taskReward))
        // A zero or negative sum yields an empty label rather than "能量+0".
        if (total <= 0) return ""
        return "能量+$total"
    }

    private fun sumTaskRewardAmount(items: List<TaskRewardItem>): Int {
        return items.sumOf { it.amount.toInt() }
    }

    /** 将 [taskReward] JSON 内所有奖励数量合计为一枚能量 [TaskRewardTagUi]（区别于 [parseTaskRewardToLabel] 的纯文字）。 */
    private fun buildAggregatedRewardTags(taskReward: String?): List<TaskRewardTagUi> {
        val total = sumTaskRewardAmount(parseTaskRewardList(taskReward))
        if (total <= 0) return emptyList()
        return listOf(
            TaskRewardTagUi(
                type = "energy",
                amount = total,
                label = "能量+$total",
            )
        )
    }

    private fun parseTaskRewardList(taskReward: String?): List<TaskRewardItem> {
        if (taskReward.isNullOrBlank()) return emptyList()
        // Malformed JSON, or a JSON null that makes fromJson return null, ends up as an empty
        // list, so the reward sum falls to 0.
        return runCatching {
            gson.fromJson<List<TaskRewardItem>>(taskReward, taskRewardListType).orEmpty()
        }.getOrDefault(emptyList())
    }

    fun TalentInfoModel.toEnergyValue(): Int =
        (growTotal?.toInt() ?: 0).coerceAtLeast(0)

    fun TalentInfoModel.toTalentStats(): TalentStats {
        // Each missing growth field defaults to 0. Unlike toEnergyValue, negative values pass
        // through unclamped.
        return TalentStats(
            wealth = growWealth?.toInt() ?: 0,
            emotion = growEmotion?.toInt() ?: 0,
            social = growSocial?.toInt() ?: 0,
            art = growArt?.toInt() ?: 0,
            diet = growDiet?.toInt() ?: 0,
            sport = growSport?.toInt() ?: 0
        )
    }

    fun UserProfile.toAvatarUrlOrNull(): String? = displayAvatarUrl()
}

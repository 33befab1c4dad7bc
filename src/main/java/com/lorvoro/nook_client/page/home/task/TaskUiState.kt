package com.lorvoro.nook_client.page.home.task

import com.lorvoro.nook_client.page.online.TalentStats
import java.time.LocalDate

/**
 * Date defaults call LocalDate.now() in the system default zone each time a state is built without
 * them, so a fresh state centers on that day. The default window runs from three days before to
 * seven days after, both ends included, which is 11 pages. Equality compares every property, so a
 * copy with identical values equals the previous state. Several nullable fields double as
 * switches: a non-null value opens its dialog, menu or picker, and null closes it.
 */
data class TaskUiState(
    val energyValue: Int = 0,
    /** 已完结计划返回 community 留言「动态/评论」；未完结为固定说明句 */
    val planStatusText: String = "",
    val planProgress: Float = 0f,
    /** 进入页/后台回刷时的「分 / 总」快照，用于里程碑、隐藏任务飞入与闪烁 keys */
    val milestoneBaselineProgress: Float = 0f,
    /** 今日「总」（含归档已完成），与 baseline 分子共同参与里程碑 */
    val todayTotalTasks: Int = 0,
    val avatarUrl: String? = null,
    /** 头像资源 updatedAt 等，与 URL 一起写入 Coil cacheKey */
    val avatarCacheKey: Long = 0L,
    /** 用于右上角等任务页常驻展示的能力雷达头像 */
    val talentStats: TalentStats? = null,
    val talentDescSections: List<TalentDescSection> = emptyList(),
    /** 任务页顶部强选中的日期（与日历圈点一致） */
    val selectedDate: LocalDate = LocalDate.now(),
    /** 用户实际浏览到的日期（手动滑动后可能领先/落后选中日）；未手动滑动时为 null，与 [selectedDate] 一致 */
    val displayedDate: LocalDate? = null,
    /** Pager 日期窗口：当前帧展示 [dateRangeStart, dateRangeEnd]（含两端），后台逐日补拉后扩展 */
    val dateRangeStart: LocalDate = LocalDate.now().minusDays(3),
    val dateRangeEnd: LocalDate = LocalDate.now().plusDays(7),
    /** 供各页 Pager 稳定收集 */
    val plans: List<PlanItem> = emptyList(),
    val isRefreshing: Boolean = false,
    /** 最近一次加载失败的提示；null 表示无错误 */
    val errorMessage: String? = null,
    /** 达成即暂存；须等完成确认弹窗关闭后才展示报酬弹层 */
    val rewardStage: RewardStage? = null,
    /** 已达成里程碑待展示报酬（与 [milestoneBaselineProgress] 逐档推进） */
    val pendingRewardStage: RewardStage? = null,
    /**
     * 从历史日期飞入时，在有未完成任务朝向目标时暂缓里程碑报酬，完成确认后展示。
     */
    val rewardStageBlockedByCompletion: RewardStage? = null,
    val selectedTaskForDialog: PlanTaskItem? = null,
    val yesterdayCompletedPlans: List<YesterdayCompletedPlan> = emptyList(),
    /** 完成结算：与 [completionDuration]、[completedTaskIdFromDialog] 联动 */
    val showCompletionDialog: Boolean = false,
    val completionDuration: String = "30min",
    val completedTaskIdFromDialog: Long? = null,
    /** 确认弹窗：待确认放弃的任务 id；非 null 时展示二次确认 */
    val taskIdToAbandon: Long? = null,
    /** 正在从完成任务弹窗发起的放弃流程，用于关闭该弹窗 */
    val abandoningFromDialog: Boolean = false,
    /** 双击/长按任务后的快捷操作菜单（“今天任务 / 全部计划”语义） */
    val taskLongPressMenu: TaskLongPressMenuAnchor? = null,
    /** 用户点「知道了」关闭历史提醒条；为 [selectedDate] 时同日隐藏 */
    val taskTipDismissedDate: LocalDate? = null,
    /**
     * 「计划开始日早于选中日、每天视为未做完」的任务数（与右上角徽章一致，含已终止计划）。
     */
    val pastIncompleteTotalCount: Int = 0,
    /** 扁平真实 taskId，供可见日全选与快照兜底 */
    val pastIncompleteTaskIds: List<Long> = emptyList(),
    /** 匹配弹窗分组（与展开计划 ListPlan 一致的排序） */
    val pastIncompleteUiGroups: List<MoveToTodayUiGroup> = emptyList(),
    val showMoveToTodayDialog: Boolean = false,
    /** 积压弹窗内选中的任务（真实 taskId，跨日保持） */
    val moveToTodaySelectedTaskIds: Set<Long> = emptySet(),
    val moveToTodaySubmitting: Boolean = false,
    /** 非 null 时展示全局时分选择 Dialog（与任务所在计划无关） */
    val taskStartTimePicker: TaskStartTimePickerSession? = null,
    /** 非 null：对标全部计划「提醒」弹窗 */
    val taskReminderPicker: TaskReminderPickerSession? = null
)

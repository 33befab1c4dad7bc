/*
 * Holds the whole task tab in a single TaskUiState flow and turns user actions into calls to the
 * personal-task, talent and profile APIs. Each loader catches its own network exceptions and
 * writes only its own part of the state, so the refresh paths simply call loaders one after
 * another. Actions reload the affected date once the server has accepted them. One-off outcomes go
 * out as SharedFlow events. A completion runs updateProgress, which may park a milestone reward in
 * pendingRewardStage until flushPendingRewardIfNeeded finds no dialog on screen. selectedDate ties
 * it all together: a task response for any other date is discarded.
 */
package com.lorvoro.nook_client.page.home.task

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.home.task.TaskViewModelMapping.toAvatarUrlOrNull
import com.lorvoro.nook_client.page.home.task.TaskViewModelMapping.toEnergyValue
import com.lorvoro.nook_client.page.home.task.TaskViewModelMapping.toTalentStats
import com.lorvoro.nook_client.page.online.data.api.CompleteTaskRequest
import com.lorvoro.nook_client.page.online.data.api.MovePastIncompleteTasksToTodayRequest
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import com.lorvoro.nook_client.page.online.data.api.TalentApi
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalApi
import com.lorvoro.nook_client.page.online.data.api.UserTaskPersonalPatchRequest
import com.lorvoro.nook_client.page.online.data.model.PastIncompleteTasksData
import com.lorvoro.nook_client.tracking.TaskTrackingHelper
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 任务 Tab 的 ViewModel：按日加载个人任务、能量/天赋、头像，处理完成/放弃/删除、移到今天、
 * 长按菜单（开始日期、编辑、提醒、删除）与快速创建后的刷新。
 *
 * [autoLoad] 为 false 时（能量详情页）不订阅登录态与头像更新，由调用方自行触发加载。
 */
class TaskViewModel @JvmOverloads constructor(
    application: Application,
    autoLoad: Boolean = true,
) : AndroidViewModel(application) {

    val app: Application get() = getApplication()

    /**
     * These members are internal rather than private, so other code in the module can reach the
     * task API, the date formatter and the mutable state.
     */
    internal val userTaskApi: UserTaskPersonalApi = HttpRequest.create(UserTaskPersonalApi::class.java)
    private val talentApi: TalentApi = HttpRequest.create(TalentApi::class.java)
    private val profileApi: ProfileApi = HttpRequest.create(ProfileApi::class.java)

    /**
     * ISO_LOCAL_DATE formats and parses plain yyyy-MM-dd. Dates sent to the task API and dates
     * read back in parseDateOrNull both go through it.
     */
    internal val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * Every write is update { it.copy(...) }. update retries its lambda if the value changed in
     * between, so two coroutines writing different fields do not erase each other's changes.
     */
    internal val _uiState = MutableStateFlow(TaskUiState())
    val uiState: StateFlow<TaskUiState> = _uiState.asStateFlow()

    /**
     * With no replay, an event emitted while nothing collects is lost. The one-slot buffer only
     * lets emit return without waiting for a collector that is still busy.
     */
    internal val _openQuickCreateForEdit = MutableSharedFlow<TaskQuickCreateEditPrefill>(extraBufferCapacity = 1)
    val openQuickCreateForEdit: SharedFlow<TaskQuickCreateEditPrefill> = _openQuickCreateForEdit.asSharedFlow()

    /** 「开启下一阶段」：携带 planId，由首页切到 NOOK 并发起。 */
    private val _startNextPhaseEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val startNextPhaseEvent: Flow<String> = _startNextPhaseEvent.asSharedFlow()

    /**
     * Abandon and plan-deletion outcomes are bare Unit signals, each success and each failure on
     * its own flow. What to show for each is left to the screen.
     */
    private val _abandonSuccessEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val abandonSuccessEvent: Flow<Unit> = _abandonSuccessEvent.asSharedFlow()
    private val _abandonFailureEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val abandonFailureEvent: Flow<Unit> = _abandonFailureEvent.asSharedFlow()
    private val _deletePlanSuccessEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val deletePlanSuccessEvent: Flow<Unit> = _deletePlanSuccessEvent.asSharedFlow()
    private val _deletePlanFailureEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val deletePlanFailureEvent: Flow<Unit> = _deletePlanFailureEvent.asSharedFlow()

    /**
     * Remembers the last reported visibility, so that only a change from hidden to visible flushes
     * a parked reward.
     */
    private var isTaskHomeVisible: Boolean = false

    init {
        // The two collectors below run only when autoLoad is true, and they live as long as
        // viewModelScope. Each receives this ViewModel.
        if (autoLoad) {
            viewModelScope.launch {
                UserSessionManager.loginStateFlow.collect(TaskViewModelDismissCollector(this@TaskViewModel))
            }
            viewModelScope.launch {
                UserSessionManager.personaImageUpdated.collect(TaskViewModelAvatarCollector(this@TaskViewModel))
            }
        }
    }

    // ── Loading ─────────────────────────────────────────────────────────────

    fun refresh() {
        // The loads run one after another inside a single coroutine, each finishing before the
        // next starts. Because the flag is cleared in finally, the indicator goes away however the
        // block ends.
        viewModelScope.launch {
            _uiState.update { it.copy(isRefreshing = true) }
            try {
                loadEnergyInternal()
                loadProfileInternal()
                // selectedDate is read only now, after energy and profile have loaded, so a date
                // picked in the meantime is the one that gets loaded.
                loadTasksByDateInternal(_uiState.value.selectedDate)
                loadPastIncompleteInternal()
            } finally {
                _uiState.update { it.copy(isRefreshing = false) }
            }
        }
    }

    /** 不显示下拉指示器的刷新（页面恢复、外部请求刷新）。 */
    fun silentRefresh() {
        // The same sequence as refresh, without the profile reload and without touching
        // isRefreshing.
        viewModelScope.launch {
            loadEnergyInternal()
            loadTasksByDateInternal(_uiState.value.selectedDate)
            loadPastIncompleteInternal()
        }
    }

    /** 按外部给定的日期（yyyy-MM-dd）刷新；null 时回到今天。 */
    fun refreshWithSelectedDate(date: String?) {
        // A null, blank or unparseable date falls back to today.
        val target = parseDateOrNull(date) ?: LocalDate.now()
        viewModelScope.launch {
            // The calendar window is widened first, so it already contains the target when the
            // target becomes the selected and displayed date.
            applyDateRangeForSelectedDate(target)
            _uiState.update { it.copy(selectedDate = target, displayedDate = target) }
            loadTasksByDateInternal(target)
            loadPastIncompleteInternal()
        }
    }

    fun selectDate(date: LocalDate) {
        // Nothing happens when both the selected and the displayed date already equal date.
        // Otherwise plans is cleared, so the previous day's cards disappear while the new day
        // loads.
        if (date == _uiState.value.selectedDate && _uiState.value.displayedDate == date) return
        _uiState.update { it.copy(selectedDate = date, displayedDate = date, plans = emptyList()) }
        viewModelScope.launch { loadTasksByDateInternal(date) }
    }

    fun onTaskHomeVisibilityChanged(visible: Boolean) {
        // Only the change from hidden to visible counts. Repeated true reports do nothing, and a
        // false report just records the state.
        val becameVisible = visible && !isTaskHomeVisible
        isTaskHomeVisible = visible
        if (becameVisible) flushPendingRewardIfNeeded()
    }

    /** 能量详情页：重新拉取天赋与能量。 */
    fun reloadEnergyForDetail() {
        viewModelScope.launch { loadEnergyInternal() }
    }

    fun refreshAvatar(forceNewCacheKey: Boolean) {
        viewModelScope.launch {
            loadProfileInternal()
            if (forceNewCacheKey) {
                // forceNewCacheKey changes the key even when the URL is unchanged, so an image
                // replaced behind the same URL is fetched again.
                _uiState.update { it.copy(avatarCacheKey = System.currentTimeMillis()) }
            }
        }
    }

    internal suspend fun loadEnergyInternal() {
        // An exception, a null body or an unsuccessful response returns early and leaves the
        // energy and talent fields as they were.
        val resp = runCatching { talentApi.getUserTalent() }.getOrNull()
        val talent = resp?.takeIf { it.isSuccess }?.data ?: return
        _uiState.update { state ->
            state.copy(
                energyValue = talent.toEnergyValue(),
                talentStats = talent.toTalentStats(),
                talentDescSections = talent.talentDesc.orEmpty().map { item ->
                    TalentDescSection(
                        title = item.title.orEmpty(),
                        tags = item.tags.orEmpty(),
                        description = item.desc.orEmpty(),
                    )
                },
            )
        }
    }

    internal suspend fun loadProfileInternal() {
        val resp = runCatching { profileApi.getProfile() }.getOrNull()
        val profile = resp?.takeIf { it.isSuccess }?.data ?: return
        val url = profile.toAvatarUrlOrNull()
        _uiState.update { state ->
            // The cache key changes only with the URL, so an unchanged avatar keeps Coil's cache.
            if (state.avatarUrl == url) state
            else state.copy(avatarUrl = url, avatarCacheKey = System.currentTimeMillis())
        }
    }

    internal suspend fun loadDateRangeAndTodayTasks() {
        // range is null when the call fails. applyExternalDate then falls back to its default
        // window around today.
        val range = runCatching { userTaskApi.getDateRange() }.getOrNull()?.takeIf { it.isSuccess }?.data
        val selected = _uiState.value.selectedDate
        // The current selection is formatted and parsed again, so it stays selected while the
        // range is applied.
        applyExternalDate(selected.format(dateFormatter), range?.startDate, range?.endDate)
        loadTasksByDateInternal(_uiState.value.selectedDate)
        loadPastIncompleteInternal()
    }

    internal suspend fun loadTasksByDateInternal(date: LocalDate) {
        // An exception becomes null and produces the generic network message. A failed response
        // shows its own message when that message is not blank.
        val resp = runCatching { userTaskApi.getByDate(date.format(dateFormatter)) }.getOrNull()
        if (resp == null || !resp.isSuccess) {
            // Errors keep the current list and only set the message.
            _uiState.update {
                it.copy(errorMessage = resp?.message?.takeIf { m -> m.isNotBlank() } ?: app.getString(R.string.common_error_network))
            }
            return
        }
        // The user may have switched dates meanwhile; only the selected date's answer is applied.
        if (_uiState.value.selectedDate != date) return
        val data = resp.data
        // A null data or a null phases list produces an empty plan list, not an error.
        val plans = TaskViewModelMapping.phasesToPlans(data?.phases.orEmpty())
        val yesterday = data?.yesterdayCompleted.orEmpty().map {
            YesterdayCompletedPlan(planId = it.planId, phaseId = it.phaseId, phaseTitle = it.phaseTitle)
        }
        // displayedDate is set only when it is still null. An existing displayed date is never
        // replaced here.
        _uiState.update { state ->
            state.copy(
                plans = plans,
                yesterdayCompletedPlans = yesterday,
                errorMessage = null,
                displayedDate = state.displayedDate ?: date,
            )
        }
        // With fromCompletion false, the progress and the baseline are recomputed but no new
        // reward is parked. A reward parked earlier is kept.
        updateProgress(fromCompletion = false)
    }

    /** [date] 为需选中的日期；[start]/[end] 为服务端任务日期范围，缺失时使用默认窗口。 */
    internal fun applyExternalDate(date: String, start: String?, end: String?) {
        // Suppose today is T and the default window is T-3 to T+7. A server start of T-10
        // stretches the start to T-10, while a server start of T-1 leaves it at T-3. The window
        // can grow past the default but never shrink inside it. Finally the window is widened to
        // include target.
        val target = parseDateOrNull(date) ?: _uiState.value.selectedDate
        val today = LocalDate.now()
        val defaultStart = today.minusDays(3)
        val defaultEnd = today.plusDays(7)
        val rangeStart = parseDateOrNull(start)?.let { minOf(it, defaultStart) } ?: defaultStart
        val rangeEnd = parseDateOrNull(end)?.let { maxOf(it, defaultEnd) } ?: defaultEnd
        _uiState.update {
            it.copy(
                selectedDate = target,
                displayedDate = target,
                dateRangeStart = minOf(rangeStart, target),
                dateRangeEnd = maxOf(rangeEnd, target),
            )
        }
    }

    /** 让日历窗口包含 [date]。 */
    internal fun applyDateRangeForSelectedDate(date: LocalDate) {
        // The window only grows. A date already inside it leaves both ends unchanged.
        _uiState.update {
            it.copy(
                dateRangeStart = minOf(it.dateRangeStart, date),
                dateRangeEnd = maxOf(it.dateRangeEnd, date),
            )
        }
    }

    internal fun parseDateOrNull(text: String?): LocalDate? {
        if (text.isNullOrBlank()) return null
        // Accepts "yyyy-MM-dd" as well as date-times such as "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-ddTHH:mm".
        return runCatching { LocalDate.parse(text.trim().take(10), dateFormatter) }.getOrNull()
    }

    /** PUT user-update 只改任务日期。 */
    internal suspend fun patchTaskTaskDate(taskId: Long, date: LocalDate): Boolean {
        val resp = runCatching {
            userTaskApi.updateUserTaskPersonalPatch(
                taskId,
                UserTaskPersonalPatchRequest(taskDate = date.format(dateFormatter)),
            )
        }.getOrNull()
        // Returns false on an exception or a failed response. No state is changed here, so the
        // caller decides what to do on false.
        return resp?.isSuccess == true
    }

    private suspend fun loadPastIncompleteInternal() {
        val resp = runCatching { userTaskApi.getPastIncomplete() }.getOrNull()
        val data = resp?.takeIf { it.isSuccess }?.data ?: return
        // Groups come back sorted by date, so ids lists pending tasks in that same order.
        val groups = buildMoveToTodayGroups(data)
        val ids = groups.flatMap { g -> g.tasks.map { it.taskId } }
        _uiState.update { state ->
            state.copy(
                pastIncompleteTotalCount = data.totalCount,
                pastIncompleteTaskIds = ids,
                pastIncompleteUiGroups = groups,
                // Selections of tasks that are no longer pending are dropped.
                moveToTodaySelectedTaskIds = state.moveToTodaySelectedTaskIds.filter { it in ids }.toSet(),
            )
        }
    }

    private fun buildMoveToTodayGroups(data: PastIncompleteTasksData): List<MoveToTodayUiGroup> =
        data.groups.orEmpty().mapNotNull { group ->
            val date = parseDateOrNull(group.effectiveDate) ?: return@mapNotNull null
            val tasks = group.tasks.orEmpty().map { t ->
                MoveToTodayUiTask(
                    taskId = t.taskId,
                    title = t.taskTitle.orEmpty(),
                    estimatedTime = "",
                    reminderTimeLabel = parseTaskListReminderTimeLabel(t.reminderAt),
                    phaseId = t.phaseId,
                    phaseTitle = t.phaseTitle,
                )
            }
            // Groups with no tasks are dropped, so the dialog never shows an empty date heading.
            if (tasks.isEmpty()) null else MoveToTodayUiGroup(effectiveDate = date, tasks = tasks)
        }.sortedBy { it.effectiveDate }

    /**
     * 重新计算今日进度与计划提示；[fromCompletion] 为 true 时（刚完成任务）按里程碑暂存报酬。
     */
    private fun updateProgress(fromCompletion: Boolean) {
        val state = _uiState.value
        val stats = TaskPlanMetrics.computeTodayTaskStats(state.plans)
        // An empty day gives 0 instead of dividing by zero. For example, 3 of 4 tasks done gives
        // 0.75.
        val progress = if (stats.total == 0) 0f else stats.completed.toFloat() / stats.total
        var pending = state.pendingRewardStage
        // A reward is considered only right after a completion on today's date. Completing a task
        // on another day never parks one.
        if (fromCompletion && state.selectedDate == LocalDate.now()) {
            // FULL is checked before HALF. A jump from 0.4 to 1.0 therefore parks only FULL, while
            // 0.4 to 0.75 parks HALF, and 0.5 to 0.75 parks nothing because the baseline has
            // already passed the half mark.
            val reached = when {
                progress >= 1f && state.milestoneBaselineProgress < 1f -> RewardStage.FULL
                progress >= 0.5f && state.milestoneBaselineProgress < 0.5f -> RewardStage.HALF
                else -> null
            }
            // A stage already recorded as shown today is not parked again. When no new stage is
            // reached, any earlier pending stage is kept.
            if (reached != null && !TaskRewardPreferences.hasShownToday(app, reached)) {
                pending = reached
            }
        }
        // The baseline is set to the current progress on every call, reloads included. Each
        // threshold can fire only when progress crosses it after the last recomputation.
        _uiState.update {
            it.copy(
                planProgress = progress,
                milestoneBaselineProgress = progress,
                todayTotalTasks = stats.total,
                planStatusText = TaskPlanMetrics.planStatusText(stats, app),
                pendingRewardStage = pending,
            )
        }
    }

    // ── List actions ────────────────────────────────────────────────────────

    fun onTaskGoClick(task: PlanTaskItem) {
        // Setting selectedTaskForDialog is what opens the task detail dialog. The dismiss and
        // complete paths below clear it again.
        _uiState.update { it.copy(selectedTaskForDialog = task) }
    }

    fun onTaskCheckboxClick(task: PlanTaskItem) {
        // Only tasks not yet done can be completed from the checkbox.
        if (task.status != TaskStatus.NOT_STARTED) return
        completeTask(task)
    }

    fun onTaskItemLongPress(task: PlanTaskItem, touchInWindow: Offset, boundsInWindow: Rect) {
        // The anchor keeps the task together with the touch point and item bounds in window
        // coordinates, which the long-press overlay places the menu by.
        _uiState.update { it.copy(taskLongPressMenu = TaskLongPressMenuAnchor(task, touchInWindow, boundsInWindow)) }
    }

    /** 删除计划：计划卡以 planId 标识，按其阶段删除；单任务卡（phaseId 为 "-1"）删除任务本身。 */
    fun deletePlan(planId: String) {
        // The card is looked up in the current state before launching, and planId is kept for the
        // case where no card matches.
        val plan = _uiState.value.plans.firstOrNull { it.id == planId }
        viewModelScope.launch {
            val ok = runCatching {
                // A phaseId of "-1" marks a single-task card, so each of its tasks is deleted.
                // all() stops at the first failure: later tasks are not tried, earlier ones stay
                // deleted, and the result is false.
                if (plan != null && plan.phaseId == "-1") {
                    plan.todayTasks.all { userTaskApi.deletePersonalTask(it.taskId).isSuccess }
                } else {
                    // A regular card deletes its phase. If no card matched, planId itself is sent
                    // as the phase id.
                    userTaskApi.deletePhase(plan?.phaseId ?: planId).isSuccess
                }
            }.getOrDefault(false)
            if (ok) {
                _deletePlanSuccessEvent.emit(Unit)
                // The list and the past-incomplete count are reloaded only after a successful
                // delete.
                loadTasksByDateInternal(_uiState.value.selectedDate)
                loadPastIncompleteInternal()
            } else {
                _deletePlanFailureEvent.emit(Unit)
            }
        }
    }

    fun onYesterdayCompletedOpen(planId: String, phaseId: String, phaseTitle: String) {
        // Only planId is emitted, and phaseId and phaseTitle are not used here. launch is needed
        // because emit suspends.
        viewModelScope.launch { _startNextPhaseEvent.emit(planId) }
    }

    /** 长按昨日已完成卡片：从列表中移除该卡片。 */
    fun onYesterdayCompletedCardLongPress(plan: YesterdayCompletedPlan) {
        // The card is removed only locally, as is every entry equal to plan. The next load of the
        // date overwrites this list with whatever the server returns.
        _uiState.update { state ->
            state.copy(yesterdayCompletedPlans = state.yesterdayCompletedPlans.filterNot { it == plan })
        }
    }

    private fun completeTask(task: PlanTaskItem) {
        // The date is captured before launching, so the tracking and the reload use the day the
        // task was completed on, even if the user switches dates meanwhile.
        val date = _uiState.value.selectedDate
        viewModelScope.launch {
            val resp = runCatching {
                // Status 2 is the same value this class writes as statusRaw when it marks a task
                // COMPLETED.
                userTaskApi.completeTask(CompleteTaskRequest(id = task.taskId, status = 2))
            }.getOrNull()
            if (resp?.isSuccess != true) {
                ToastUtils.showShort(resp?.message?.takeIf { it.isNotBlank() } ?: app.getString(R.string.common_error_network))
                return@launch
            }
            // A task completed on a day before today is tracked as a late completion. Today and
            // future dates use the normal completion event.
            if (date.isBefore(LocalDate.now())) {
                TaskTrackingHelper.trackCompletePreviousTask(task, date)
            } else {
                TaskTrackingHelper.trackCompletion(task, date)
            }
            // The task is marked completed in the list right away, so updateProgress sees the new
            // count before the reload. The completion dialog shows "30min" when the task has no
            // estimate.
            _uiState.update {
                it.copy(
                    selectedTaskForDialog = null,
                    showCompletionDialog = true,
                    completionDuration = task.estimatedTime.ifBlank { "30min" },
                    completedTaskIdFromDialog = task.taskId,
                    plans = it.plans.map { plan ->
                        plan.copy(
                            todayTasks = plan.todayTasks.map { t ->
                                if (t.taskId == task.taskId) t.copy(status = TaskStatus.COMPLETED, statusRaw = 2) else t
                            },
                        )
                    },
                )
            }
            // The progress runs first on the locally updated list, so a milestone is judged
            // against the pre-reload baseline. The reload that follows only moves the baseline.
            updateProgress(fromCompletion = true)
            loadEnergyInternal()
            loadTasksByDateInternal(date)
        }
    }

    // ── Dialogs ─────────────────────────────────────────────────────────────

    fun dismissTaskDetailDialog() {
        _uiState.update { it.copy(selectedTaskForDialog = null) }
    }

    fun completeTaskFromDialog() {
        // The detail dialog closes even when the task is not NOT_STARTED, in which case nothing is
        // sent.
        val task = _uiState.value.selectedTaskForDialog ?: return
        _uiState.update { it.copy(selectedTaskForDialog = null) }
        if (task.status == TaskStatus.NOT_STARTED) completeTask(task)
    }

    fun startAbandonFromDialog(taskId: Long) {
        // Resetting abandoningFromDialog opens a fresh abandon dialog for taskId with the submit
        // guard cleared.
        _uiState.update { it.copy(selectedTaskForDialog = null, taskIdToAbandon = taskId, abandoningFromDialog = false) }
    }

    fun abandonTaskFromDialog(taskId: Long, reason: String = "") {
        // While an abandon request is in flight, further submissions are ignored.
        if (_uiState.value.abandoningFromDialog) return
        _uiState.update { it.copy(abandoningFromDialog = true) }
        // The task is looked up only to get a title for tracking. taskTitle falls back to title
        // when blank, and to "" when the task is not in the current plans.
        val task = _uiState.value.plans.flatMap { it.todayTasks }.firstOrNull { it.taskId == taskId }
        val date = _uiState.value.selectedDate
        viewModelScope.launch {
            val resp = runCatching {
                // Status 4 marks the task abandoned, and the reason is sent as the task comment.
                userTaskApi.completeTask(CompleteTaskRequest(id = taskId, status = 4, taskComment = reason))
            }.getOrNull()
            if (resp?.isSuccess == true) {
                TaskTrackingHelper.trackAbandonTask(
                    taskId.toString(),
                    task?.taskTitle?.ifBlank { task.title } ?: "",
                    date.format(dateFormatter),
                    null,
                    reason,
                )
                _uiState.update { it.copy(taskIdToAbandon = null, abandoningFromDialog = false) }
                _abandonSuccessEvent.emit(Unit)
                loadTasksByDateInternal(date)
            } else {
                // On failure only the guard is released. taskIdToAbandon stays set, so the dialog
                // remains open and the user can retry.
                _uiState.update { it.copy(abandoningFromDialog = false) }
                _abandonFailureEvent.emit(Unit)
            }
        }
    }

    fun dismissAbandonDialog() {
        _uiState.update { it.copy(taskIdToAbandon = null, abandoningFromDialog = false) }
    }

    /** 关闭完成弹窗；随后展示暂存的里程碑报酬。 */
    fun dismissCompletionDialog(clearDuration: Boolean = false) {
        _uiState.update {
            it.copy(
                showCompletionDialog = false,
                completedTaskIdFromDialog = null,
                completionDuration = if (clearDuration) "" else it.completionDuration,
            )
        }
        // Closing the completion dialog is one of the two moments a parked reward can appear; the
        // tab becoming visible is the other.
        flushPendingRewardIfNeeded()
    }

    fun dismissRewardDialog() {
        _uiState.update { it.copy(rewardStage = null) }
    }

    /** 完成弹窗已关闭时，把暂存的里程碑报酬转为展示，并记录今日已展示。 */
    fun flushPendingRewardIfNeeded() {
        val state = _uiState.value
        val pending = state.pendingRewardStage ?: return
        // The reward waits while the completion dialog is open or another reward is already
        // showing, and stays parked until a later call.
        if (state.showCompletionDialog || state.rewardStage != null) return
        // The stage is recorded as shown before it is displayed, so updateProgress will not park
        // it again today.
        TaskRewardPreferences.recordShownToday(app, pending)
        _uiState.update { it.copy(rewardStage = pending, pendingRewardStage = null) }
    }

    // ── Move to today ───────────────────────────────────────────────────────

    fun openMoveToTodayDialog() {
        _uiState.update {
            // Every pending task is preselected when the dialog opens.
            it.copy(showMoveToTodayDialog = true, moveToTodaySelectedTaskIds = it.pastIncompleteTaskIds.toSet())
        }
    }

    fun toggleMoveToTodayTaskSelected(taskId: Long) {
        _uiState.update {
            val selected = it.moveToTodaySelectedTaskIds
            // Tapping a selected id removes it, and tapping an unselected one adds it.
            it.copy(moveToTodaySelectedTaskIds = if (taskId in selected) selected - taskId else selected + taskId)
        }
    }

    fun onMoveUnfinishedTasksToToday() {
        val ids = _uiState.value.moveToTodaySelectedTaskIds.toList()
        // An empty selection, or a submit already in flight, does nothing.
        if (ids.isEmpty() || _uiState.value.moveToTodaySubmitting) return
        _uiState.update { it.copy(moveToTodaySubmitting = true) }
        viewModelScope.launch {
            val resp = runCatching {
                userTaskApi.movePastIncompleteTasksToToday(MovePastIncompleteTasksToTodayRequest(taskIds = ids))
            }.getOrNull()
            if (resp?.isSuccess == true) {
                _uiState.update {
                    it.copy(showMoveToTodayDialog = false, moveToTodaySubmitting = false, moveToTodaySelectedTaskIds = emptySet())
                }
                // The past-incomplete list is reloaded before the selected day, so the count and
                // dialog data no longer include the moved tasks.
                loadPastIncompleteInternal()
                loadTasksByDateInternal(_uiState.value.selectedDate)
            } else {
                // On failure the dialog and the selection stay as they are, so the user can submit
                // again.
                _uiState.update { it.copy(moveToTodaySubmitting = false) }
                ToastUtils.showShort(resp?.message?.takeIf { it.isNotBlank() } ?: app.getString(R.string.common_error_network))
            }
        }
    }

    fun dismissMoveToTodayDialog() {
        _uiState.update { it.copy(showMoveToTodayDialog = false, moveToTodaySubmitting = false) }
    }

    fun dismissTaskTip() {
        // The dismissal is stored in preferences for today and mirrored in state so the tip hides
        // immediately.
        TaskTipPreferences.recordDismissedToday(app)
        _uiState.update { it.copy(taskTipDismissedDate = LocalDate.now()) }
    }

    // ── Long-press menu and pickers ─────────────────────────────────────────

    fun dismissTaskLongPressMenu() {
        _uiState.update { it.copy(taskLongPressMenu = null) }
    }

    fun onLongPressMenuStartTime() {
        // The picker session records the date the task was listed under when the menu was used,
        // and keeps it as sourceDate for the confirm step.
        val menu = _uiState.value.taskLongPressMenu ?: return
        _uiState.update {
            it.copy(
                taskLongPressMenu = null,
                taskStartTimePicker = TaskStartTimePickerSession(taskId = menu.task.taskId, sourceDate = it.selectedDate),
            )
        }
    }

    fun onLongPressMenuEdit() {
        val menu = _uiState.value.taskLongPressMenu ?: return
        // The date is captured before the menu is cleared and is passed to the suspend
        // onLongPressMenuEdit overload along with the task.
        val date = _uiState.value.selectedDate
        _uiState.update { it.copy(taskLongPressMenu = null) }
        viewModelScope.launch { onLongPressMenuEdit(date, menu.task) }
    }

    fun onLongPressMenuDelete() {
        val menu = _uiState.value.taskLongPressMenu ?: return
        _uiState.update { it.copy(taskLongPressMenu = null) }
        viewModelScope.launch {
            // The task is deleted without confirmation. On success only the currently selected
            // date is reloaded.
            val resp = runCatching { userTaskApi.deletePersonalTask(menu.task.taskId) }.getOrNull()
            if (resp?.isSuccess == true) {
                ToastUtils.showShort(R.string.task_long_press_delete_success)
                loadTasksByDateInternal(_uiState.value.selectedDate)
            } else {
                ToastUtils.showShort(R.string.task_long_press_delete_failed)
            }
        }
    }

    /** 关闭菜单并返回待设置提醒的任务 id；无菜单时返回 null。 */
    fun beginLongPressReminderFlow(): Long? {
        // Returns the id rather than opening taskReminderPicker here, which leaves that step to
        // the caller.
        val menu = _uiState.value.taskLongPressMenu ?: return null
        _uiState.update { it.copy(taskLongPressMenu = null) }
        return menu.task.taskId
    }

    fun showTaskReminderPicker(taskId: Long, showNotificationPermissionBanner: Boolean = false) {
        // When the task is not in the current plans, the picker opens with no initial time.
        val task = _uiState.value.plans.flatMap { it.todayTasks }.firstOrNull { it.taskId == taskId }
        _uiState.update {
            it.copy(
                taskReminderPicker = TaskReminderPickerSession(
                    taskId = taskId,
                    initialHourMinuteLabel = task?.reminderTimeLabel,
                    showNotificationPermissionBanner = showNotificationPermissionBanner,
                ),
            )
        }
    }

    fun dismissTaskReminderPicker() {
        _uiState.update { it.copy(taskReminderPicker = null) }
    }

    /** PUT user-update 写入提醒时间（任务所在的选中日期 + 时分）。 */
    fun onTaskReminderPickerConfirmed(hour: Int, minute: Int) {
        // The session is read and the picker closed before the request. The reminder date is the
        // selected date at confirm time.
        val session = _uiState.value.taskReminderPicker ?: return
        val date = _uiState.value.selectedDate
        _uiState.update { it.copy(taskReminderPicker = null) }
        viewModelScope.launch {
            val reminderAt = formatReminderAtIso(date, hour, minute)
            val resp = runCatching {
                userTaskApi.updateUserTaskPersonalPatch(session.taskId, UserTaskPersonalPatchRequest(reminderAt = reminderAt))
            }.getOrNull()
            // On success only the task's label is updated in place, and the list is not reloaded.
            if (resp?.isSuccess == true) {
                val label = formatTaskReminderHourMinute(hour, minute)
                _uiState.update { state ->
                    state.copy(
                        plans = state.plans.map { plan ->
                            plan.copy(
                                todayTasks = plan.todayTasks.map { t ->
                                    if (t.taskId == session.taskId) t.copy(reminderTimeLabel = label) else t
                                },
                            )
                        },
                    )
                }
                ToastUtils.showShort(R.string.task_list_reminder_picker_saved_toast)
            } else {
                ToastUtils.showShort(R.string.task_reminder_update_failed)
            }
        }
    }

    fun dismissStartTimePicker() {
        _uiState.update { it.copy(taskStartTimePicker = null) }
    }

    fun onStartTimePickerConfirmed(pickedDate: LocalDate) {
        // Without an open session the confirmation is ignored. The task id and source date come
        // from the session, and the picked date from the caller.
        val session = _uiState.value.taskStartTimePicker ?: return
        _uiState.update { it.copy(taskStartTimePicker = null) }
        viewModelScope.launch { onStartTimePickerConfirmed(pickedDate, session.sourceDate, session.taskId) }
    }

    // ── Quick create ────────────────────────────────────────────────────────

    fun submitQuickCreateEditTask(
        taskId: Long,
        title: String,
        taskDate: LocalDate,
        durationPreset: TaskQuickCreateDurationPreset,
        customDurationLabel: String?,
        reminderPreset: TaskQuickCreateReminderPreset,
        customReminderLabel: String?,
        onComplete: (Boolean, String?) -> Unit,
    ) {
        viewModelScope.launch {
            // All inputs are passed through unchanged, including onComplete, followed by this
            // ViewModel and the task id.
            submitQuickCreateEditTaskRequest(
                title,
                taskDate,
                durationPreset,
                customDurationLabel,
                reminderPreset,
                customReminderLabel,
                onComplete,
                this@TaskViewModel,
                taskId,
            )
        }
    }
}

package com.lorvoro.nook_client.page.home.task

import android.widget.Toast
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.components.AbandonTaskSheetContent
import com.lorvoro.nook_client.ui.components.NookPullRefreshRingIndicator
import com.lorvoro.nook_client.ui.components.PublisherCalendarBottomSheet
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.time.LocalDate
import kotlin.math.roundToInt

/**
 * 任务 Tab 主界面：日历区 + 任务列表。
 *
 * @param scrollCalendarToCenterTrigger 变化时日历条居中选中日。
 * @param isTaskHomeVisible 任务首页（主 [TaskPage]）是否在底部 Tab 上可见。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskPage(
    viewModel: TaskViewModel,
    scrollCalendarToCenterTrigger: Int = 0,
    isTaskHomeVisible: Boolean = true,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsState()
    val pageContext = LocalContext.current
    val listState = rememberLazyListState()
    val pullRefreshState = rememberPullToRefreshState()
    val calendarScrollState = rememberScrollState()
    // Handles tab switches that happen without any lifecycle event. The observer below handles app
    // pause and resume.
    LaunchedEffect(isTaskHomeVisible) {
        viewModel.onTaskHomeVisibilityChanged(isTaskHomeVisible)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on isTaskHomeVisible so the observer sees the current value. ON_RESUME reports the
    // tab's real visibility, while ON_PAUSE always reports false, even if the tab is showing.
    DisposableEffect(lifecycleOwner, isTaskHomeVisible) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onTaskHomeVisibilityChanged(isTaskHomeVisible)
                Lifecycle.Event.ON_PAUSE -> viewModel.onTaskHomeVisibilityChanged(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    var pendingReminderTaskId by remember { mutableStateOf<Long?>(null) }
    var reminderNotifGate by remember { mutableStateOf<TaskReminderNotifGate?>(null) }
    var pendingPostNotificationsLaunch by remember { mutableStateOf(false) }
    val postNotificationsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val taskId = pendingReminderTaskId
        // Cleared before the result is checked so that a denied request leaves no id behind.
        // Otherwise the ON_RESUME observer would reopen the picker later.
        pendingReminderTaskId = null
        if (granted && taskId != null) {
            viewModel.showTaskReminderPicker(taskId)
        }
    }
    LaunchedEffect(pendingPostNotificationsLaunch) {
        if (!pendingPostNotificationsLaunch) return@LaunchedEffect
        // Reset first so that a later confirm can set it to true again and restart this effect.
        pendingPostNotificationsLaunch = false
        // When the runtime request does not apply, the app notification settings are opened
        // instead. The pending id is kept, and the ON_RESUME observer continues the flow.
        if (TaskNotificationPermission.shouldRequestPostNotificationsRuntime(pageContext)) {
            postNotificationsLauncher.launch("android.permission.POST_NOTIFICATIONS")
        } else {
            TaskNotificationPermission.openAppNotificationSettings(pageContext)
        }
    }
    // 从系统设置返回后，若通知已允许则继续打开提醒选择
    DisposableEffect(lifecycleOwner, pageContext) {
        // Clears both the pending id and the gate dialog, so the picker opens only once per
        // pending task.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                val taskId = pendingReminderTaskId
                if (taskId != null && TaskNotificationPermission.areNotificationsAllowed(pageContext)) {
                    pendingReminderTaskId = null
                    reminderNotifGate = null
                    viewModel.showTaskReminderPicker(taskId)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    val firstVisibleItemIndex = listState.firstVisibleItemIndex
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    val calendarScale = calculateCalendarScale(
        configuration.screenWidthDp,
        configuration.screenHeightDp
    )
    // The pinned calendar appears once the in-list calendar's top has scrolled at least 5dp above
    // the viewport. At density 3 this threshold is -15px.
    val pinThresholdPx = with(density) { (-5).dp.toPx() }.roundToInt()
    // 列表中的日历项（index 1）滚出顶部后显示固定日历
    val calendarItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == 1 }
    // With item 1 off screen, the pin shows only when the list is scrolled past it. If item 0 is
    // first visible, the calendar is below the viewport and no pin is shown.
    val showPinnedCalendar = if (calendarItem != null) {
        calendarItem.offset <= pinThresholdPx
    } else {
        firstVisibleItemIndex > 1
    }
    // For example, a scale of 1.0 gives 72dp, so the pinned strip is 80dp including the 8dp bottom
    // spacer.
    val calendarHeight = (calendarScale * 72f).dp
    val pinnedCalendarHeight = calendarHeight + 8.dp
    val refreshSlotHeight = 60.dp
    // This must stay equal to refreshSlotHeight. List and indicator offsets are measured against
    // it.
    val refreshSlotPx = with(density) { 60.dp.toPx() }.roundToInt()
    val pullProgress = pullRefreshState.distanceFraction.coerceIn(0f, 1f)
    // While refreshing, the list is held down by the full slot. While pulling, the offset follows
    // the pull. For example, at density 3 the slot is 180px, and a half pull gives 90px.
    val listOffsetPx = (
        if (uiState.isRefreshing) refreshSlotPx else (pullProgress * refreshSlotPx).toInt()
        ).coerceAtLeast(0)
    var wasRefreshing by remember { mutableStateOf(uiState.isRefreshing) }
    var isSettlingAfterRefresh by remember { mutableStateOf(false) }

    // Settling means the refresh has ended but the pull state is still animating back above zero.
    // During that time the indicator follows the list instead of staying fixed.
    LaunchedEffect(uiState.isRefreshing, pullRefreshState.distanceFraction) {
        if (uiState.isRefreshing) {
            isSettlingAfterRefresh = false
        } else if (wasRefreshing && pullRefreshState.distanceFraction > 0f) {
            isSettlingAfterRefresh = true
        } else if (pullRefreshState.distanceFraction <= 0f) {
            isSettlingAfterRefresh = false
        }
        wasRefreshing = uiState.isRefreshing
    }
    val indicatorOffsetPx = if (isSettlingAfterRefresh) {
        // This keeps the indicator 20dp above the list's returning top edge. For example, at
        // density 3 it is 60 + 90 - 180 = -30px, so it slides off the top as the list returns to
        // 0.
        with(density) { 20.dp.toPx() }.roundToInt() + listOffsetPx - refreshSlotPx
    } else {
        with(density) { 20.dp.toPx() }.roundToInt()
    }

    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pullToRefresh(
                    isRefreshing = uiState.isRefreshing,
                    state = pullRefreshState,
                    threshold = 30.dp,
                    onRefresh = { viewModel.refresh() },
                )
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { IntOffset(0, listOffsetPx) },
                state = listState,
                contentPadding = PaddingValues(
                    bottom = 16.dp + refreshSlotHeight + 16.dp +
                        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                )
            ) {
                // Keys and order matter: the pin logic looks for the calendar at index 1.
                item(key = 0) {
                    TaskPageHeader(uiState = uiState, context = pageContext)
                }
                item(key = 1) {
                    CalendarSection(
                        uiState.dateRangeStart,
                        uiState.dateRangeEnd,
                        uiState.selectedDate,
                        { viewModel.selectDate(it) },
                        scrollCalendarToCenterTrigger,
                        calendarScrollState,
                        Modifier.fillMaxWidth()
                    )
                }
                item(key = 2) {
                    TaskSectionList(
                        uiState = uiState,
                        viewModel = viewModel,
                        onRetry = { viewModel.refresh() },
                    )
                }
            }
            NookPullRefreshRingIndicator(
                pullRefreshState,
                uiState.isRefreshing,
                isSettlingAfterRefresh,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, indicatorOffsetPx) }
            )
        }
        if (showPinnedCalendar) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(pinnedCalendarHeight)
                    .clip(RectangleShape)
                    .background(ColorPalette.Background)
                    .offset { IntOffset(0, 0) }
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Box(modifier = Modifier.fillMaxWidth().height(0.dp))
                    CalendarSection(
                        uiState.dateRangeStart,
                        uiState.dateRangeEnd,
                        uiState.selectedDate,
                        { viewModel.selectDate(it) },
                        scrollCalendarToCenterTrigger,
                        calendarScrollState,
                        Modifier.fillMaxWidth()
                    )
                    Box(modifier = Modifier.fillMaxWidth().height(8.dp))
                }
            }
        }
        // The reward dialog waits while the completion dialog is open or the task tab is hidden.
        // It appears afterwards if rewardStage is still set.
        if (uiState.rewardStage != null && isTaskHomeVisible && !uiState.showCompletionDialog) {
            Dialog(
                onDismissRequest = { viewModel.dismissRewardDialog() },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                TaskRewardDialogContent(uiState = uiState, viewModel = viewModel)
            }
        }
        val activity = LocalActivity.current
        val taskLongPressMenu = uiState.taskLongPressMenu
        // onDispose runs whenever the menu state or activity changes, so the old overlay is
        // detached before a new one is attached. Detach also runs when nothing was attached.
        DisposableEffect(taskLongPressMenu, activity) {
            if (taskLongPressMenu != null && activity != null) {
                TaskLongPressMenuWindowOverlay.attach(
                    activity,
                    taskLongPressMenu,
                    { viewModel.dismissTaskLongPressMenu() },
                    { viewModel.onLongPressMenuStartTime() },
                    { viewModel.onLongPressMenuEdit() },
                    {
                        // Three outcomes: open the picker now, ask for the runtime permission, or
                        // send the user to settings when the runtime permission is granted but
                        // notifications are still disallowed. A null id ends the flow.
                        val taskId = viewModel.beginLongPressReminderFlow()
                        if (taskId != null) {
                            if (TaskNotificationPermission.areNotificationsAllowed(pageContext)) {
                                viewModel.showTaskReminderPicker(taskId)
                            } else if (!TaskNotificationPermission.isPostNotificationsRuntimeGranted(pageContext)) {
                                pendingReminderTaskId = taskId
                                reminderNotifGate = TaskReminderNotifGate.RequestPostNotifications
                            } else {
                                pendingReminderTaskId = taskId
                                reminderNotifGate = TaskReminderNotifGate.OpenNotificationSettings
                            }
                        }
                    },
                    { viewModel.onLongPressMenuDelete() },
                )
            }
            onDispose {
                TaskLongPressMenuWindowOverlay.detach()
            }
        }
        // Cancel and outside dismissal both drop the pending task, so no later resume reopens the
        // picker.
        val dismissReminderNotifGate = {
            reminderNotifGate = null
            pendingReminderTaskId = null
        }
        reminderNotifGate?.let { gate ->
            TitleContentDialog(
                true,
                dismissReminderNotifGate,
                stringResource(R.string.task_reminder_notification_gate_title),
                when (gate) {
                    TaskReminderNotifGate.RequestPostNotifications ->
                        stringResource(R.string.task_reminder_notification_gate_request)
                    TaskReminderNotifGate.OpenNotificationSettings ->
                        stringResource(R.string.task_reminder_notification_gate_open_settings)
                },
                stringResource(R.string.common_dialog_cancel),
                {
                    // Only the gate is cleared. pendingReminderTaskId stays set so that the
                    // permission result or the next ON_RESUME can open the picker for that task.
                    reminderNotifGate = null
                    when (gate) {
                        // The request is launched from the LaunchedEffect keyed on this flag, not
                        // from this callback.
                        TaskReminderNotifGate.RequestPostNotifications -> pendingPostNotificationsLaunch = true
                        TaskReminderNotifGate.OpenNotificationSettings ->
                            TaskNotificationPermission.openAppNotificationSettings(pageContext)
                    }
                },
                dismissReminderNotifGate,
                dismissOnClickOutside = false,
            ) {
                TitleContentDialogBodyText(
                    when (gate) {
                        TaskReminderNotifGate.RequestPostNotifications ->
                            stringResource(R.string.task_reminder_notification_gate_message_runtime)
                        TaskReminderNotifGate.OpenNotificationSettings ->
                            stringResource(R.string.task_reminder_notification_gate_message_settings)
                    }
                )
            }
        }
        if (uiState.showMoveToTodayDialog) {
            MoveToTodayDialog(
                uiState.pastIncompleteUiGroups,
                uiState.moveToTodaySelectedTaskIds,
                uiState.moveToTodaySubmitting,
                { viewModel.toggleMoveToTodayTaskSelected(it) },
                { viewModel.onMoveUnfinishedTasksToToday() },
                { viewModel.dismissMoveToTodayDialog() }
            )
        }
        uiState.selectedTaskForDialog?.let { dialogState ->
            Dialog(
                onDismissRequest = { viewModel.dismissTaskDetailDialog() },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                TaskDetailContent(
                    uiState = dialogState,
                    viewModel = viewModel,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        uiState.taskIdToAbandon?.let { taskId ->
            Dialog(
                onDismissRequest = { viewModel.dismissAbandonDialog() },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                // The Box below draws its own 45% black scrim, and tapping the scrim dismisses the
                // dialog.
                TaskDialogDisableWindowDim()
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorPalette.Black_alpha45)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) { viewModel.dismissAbandonDialog() },
                    contentAlignment = Alignment.BottomCenter
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                            .background(Color.White)
                            // 拦截点击，避免穿透到遮罩层关闭弹窗
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null
                            ) {}
                    ) {
                        // These dialogs set decorFitsSystemWindows to false, so the sheet pads
                        // itself above the navigation bar.
                        Box(
                            modifier = Modifier.padding(
                                bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                            )
                        ) {
                            AbandonTaskSheetContent(
                                { viewModel.dismissAbandonDialog() },
                                { viewModel.abandonTaskFromDialog(taskId) },
                                { reason -> viewModel.abandonTaskFromDialog(taskId, reason) },
                                uiState.abandoningFromDialog
                            )
                        }
                    }
                }
            }
        }
        if (uiState.showCompletionDialog) {
            val completedTaskId = uiState.completedTaskIdFromDialog
            Dialog(
                onDismissRequest = { viewModel.dismissCompletionDialog() },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                TaskCompletionDialogContent(
                    completedTaskId = completedTaskId,
                    uiState = uiState,
                    viewModel = viewModel,
                    context = pageContext
                )
            }
        }
        // today is remembered only while the picker is shown, and read again the next time it
        // opens.
        uiState.taskStartTimePicker?.let { taskStartTimePicker ->
            val today = remember { LocalDate.now() }
            PublisherCalendarBottomSheet(
                visible = true,
                initialDate = taskStartTimePicker.sourceDate,
                today = today,
                onDismiss = { viewModel.dismissStartTimePicker() },
                onConfirm = { date -> viewModel.onStartTimePickerConfirmed(date) }
            )
        }
        uiState.taskReminderPicker?.let { taskReminderPicker ->
            val showPermissionBanner = taskReminderPicker.showNotificationPermissionBanner &&
                !TaskNotificationPermission.areNotificationsAllowed(pageContext)
            TaskReminderTimePickerBottomSheet(
                true,
                stringResource(R.string.task_list_reminder_picker_title),
                uiState.selectedDate,
                taskReminderPicker.initialHourMinuteLabel,
                showPermissionBanner,
                { TaskNotificationPermission.openAppNotificationSettings(pageContext) },
                false,
                true,
                { viewModel.dismissTaskReminderPicker() },
                { hour, minute -> viewModel.onTaskReminderPickerConfirmed(hour, minute) }
            )
        }
        // Each collector lives as long as this composition and this viewModel, and shows one toast
        // per event.
        LaunchedEffect(viewModel) {
            viewModel.abandonSuccessEvent.collect {
                Toast.makeText(pageContext, R.string.task_abandon_success, Toast.LENGTH_SHORT).show()
            }
        }
        LaunchedEffect(viewModel) {
            viewModel.abandonFailureEvent.collect {
                Toast.makeText(pageContext, R.string.task_abandon_failure, Toast.LENGTH_SHORT).show()
            }
        }
        LaunchedEffect(viewModel) {
            viewModel.deletePlanSuccessEvent.collect {
                Toast.makeText(pageContext, R.string.task_delete_plan_success, Toast.LENGTH_SHORT).show()
            }
        }
        LaunchedEffect(viewModel) {
            viewModel.deletePlanFailureEvent.collect {
                Toast.makeText(pageContext, R.string.task_delete_plan_failure, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/*
 * Builds the task tab screen. A pull-to-refresh list holds a header, a date strip and the plan
 * list, and a second copy of the date strip is pinned to the top once the first one scrolls away.
 * On top of that sit the overlays for rewards, task detail, abandoning, completion, start date,
 * reminders and the long-press menu. Screen data comes from the view model's uiState flow, and
 * user actions go to view-model methods. Local state only holds pull offsets and the
 * notification-permission steps that carry a pending task id until a permission result or the next
 * resume can open the reminder picker.
 */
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
import androidx.compose.runtime.rememberUpdatedState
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
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.page.home.components.TaskCompletionSheetContent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleOwner
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.login.session.UserSessionManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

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
    // Every emission of the view model's uiState recomposes this page, so each overlay below
    // appears or disappears as soon as its field in the state changes.
    val uiState by viewModel.uiState.collectAsState()
    val pageContext = LocalContext.current
    val listState = rememberLazyListState()
    val pullRefreshState = rememberPullToRefreshState()
    val calendarScrollState = rememberScrollState()
    // Runs on first composition and again each time the tab visibility flag changes, so the view
    // model always hears the latest value from the parent.
    LaunchedEffect(isTaskHomeVisible) {
        viewModel.onTaskHomeVisibilityChanged(isTaskHomeVisible)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on isTaskHomeVisible so the observer captures the current flag. On resume the real tab
    // visibility is re-sent, and on pause the page is always reported hidden, even when its tab is
    // selected.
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
    // Read during composition, so a login or logout only re-registers the resume observer below
    // once this page recomposes.
    val isLoggedIn = UserSessionManager.isLoggedIn(pageContext)
    DisposableEffect(lifecycleOwner, isLoggedIn) {
        // observeResumeRefresh registers the observer and returns its onDispose result, which this
        // effect hands back as its own cleanup.
        observeResumeRefresh(lifecycleOwner, isLoggedIn, viewModel)
    }
    // Task id whose reminder is waiting on notification permission. It is set by the long-press
    // reminder action, and cleared by the permission result, by a resume that finds notifications
    // allowed, or by dismissing the gate dialog.
    var pendingReminderTaskId by remember { mutableStateOf<Long?>(null) }
    // While non-null, the gate dialog is shown. Its kind chooses between asking for the runtime
    // permission and sending the user to system settings.
    var reminderNotifGate by remember { mutableStateOf<TaskReminderNotifGate?>(null) }
    // One-shot trigger for the effect below that actually starts the permission request; it is set
    // from the gate dialog's confirm button.
    var pendingPostNotificationsLaunch by remember { mutableStateOf(false) }
    // The callback gets only the grant result, so it relies on pendingReminderTaskId to know which
    // task the request was for.
    val postNotificationsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val taskId = pendingReminderTaskId
        // The id is cleared before the grant check, so a denial ends the flow without opening the
        // picker and leaves nothing pending.
        pendingReminderTaskId = null
        if (granted && taskId != null) {
            viewModel.showTaskReminderPicker(taskId)
        }
    }
    // Keyed on the flag: setting it from false to true starts one run, and a run that sees false
    // returns at once.
    LaunchedEffect(pendingPostNotificationsLaunch) {
        if (!pendingPostNotificationsLaunch) return@LaunchedEffect
        // The flag is reset first so that the next confirm from the gate dialog changes the key
        // again and runs this effect once more.
        pendingPostNotificationsLaunch = false
        // When the helper says no runtime request should be made, the app's notification settings
        // are opened instead.
        if (TaskNotificationPermission.shouldRequestPostNotificationsRuntime(pageContext)) {
            postNotificationsLauncher.launch("android.permission.POST_NOTIFICATIONS")
        } else {
            TaskNotificationPermission.openAppNotificationSettings(pageContext)
        }
    }
    // 从系统设置返回后，若通知已允许则继续打开提醒选择
    DisposableEffect(lifecycleOwner, pageContext) {
        // The observer is created per lifecycle owner and context and reads the current
        // pendingReminderTaskId on each resume. It also clears the gate, so a gate dialog still on
        // screen closes when the picker opens.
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
    // Reading the scroll index and layoutInfo during composition makes the page recompose while
    // scrolling, so the pinned-calendar decision below keeps up with the list.
    val firstVisibleItemIndex = listState.firstVisibleItemIndex
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The scale comes from the screen size in dp and sets the height of the pinned calendar area.
    val calendarScale = calculateCalendarScale(
        configuration.screenWidthDp,
        configuration.screenHeightDp
    )
    // At a density of 3 this is -15 px, so the in-list calendar must move at least 5dp above the
    // top edge before the pinned copy appears.
    val pinThresholdPx = with(density) { (-5).dp.toPx() }.roundToInt()
    // 列表中的日历项（index 1）滚出顶部后显示固定日历
    val calendarItem = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == 1 }
    // Example at density 3: a calendar item offset of -20 px pins it, and -10 px does not. If the
    // item isn't among the visible ones, it is pinned only when the list has scrolled past index
    // 1.
    val showPinnedCalendar = if (calendarItem != null) {
        calendarItem.offset <= pinThresholdPx
    } else {
        firstVisibleItemIndex > 1
    }
    // With a scale of 1.0 the calendar is 72dp. The pinned box is 80dp, which leaves room for the
    // 8dp spacer under the pinned strip.
    val calendarHeight = (calendarScale * 72f).dp
    val pinnedCalendarHeight = calendarHeight + 8.dp
    val refreshSlotHeight = 60.dp
    // The same 60dp slot as refreshSlotHeight, in whole pixels, so the list offset and the
    // indicator offset use one unit.
    val refreshSlotPx = with(density) { 60.dp.toPx() }.roundToInt()
    // distanceFraction passes 1 once the drag goes beyond the refresh threshold. Clamping it keeps
    // the list from moving further down than the 60dp slot.
    val pullProgress = pullRefreshState.distanceFraction.coerceIn(0f, 1f)
    // Example at density 3 (slot = 180 px): while refreshing, the list sits 180 px down; at half
    // the threshold it sits 90 px down; at rest it sits at 0.
    val listOffsetPx = (
        if (uiState.isRefreshing) refreshSlotPx else (pullProgress * refreshSlotPx).toInt()
        ).coerceAtLeast(0)
    // Holds the isRefreshing value from the previous effect run, so the effect can tell when a
    // refresh has just ended.
    var wasRefreshing by remember { mutableStateOf(uiState.isRefreshing) }
    // True while the indicator is still sliding back after a refresh ends. During that time the
    // indicator follows the list offset instead of staying fixed.
    var isSettlingAfterRefresh by remember { mutableStateOf(false) }

    // Runs again on every change of the pull fraction as well as on refresh start and end, so the
    // settling flag follows the whole return animation.
    LaunchedEffect(uiState.isRefreshing, pullRefreshState.distanceFraction) {
        if (uiState.isRefreshing) {
            isSettlingAfterRefresh = false
        } else if (wasRefreshing && pullRefreshState.distanceFraction > 0f) {
            isSettlingAfterRefresh = true
        } else if (pullRefreshState.distanceFraction <= 0f) {
            isSettlingAfterRefresh = false
        }
        // Updated last, so the next run compares against this run's refresh state.
        wasRefreshing = uiState.isRefreshing
    }
    // Example at density 3: 20dp is 60 px, so with the list at 90 px the settling indicator sits
    // at 60 + 90 - 180 = -30 px and rises out of view as the list returns. Otherwise it stays at
    // 60 px.
    val indicatorOffsetPx = if (isSettlingAfterRefresh) {
        with(density) { 20.dp.toPx() }.roundToInt() + listOffsetPx - refreshSlotPx
    } else {
        with(density) { 20.dp.toPx() }.roundToInt()
    }

    // The outer box stacks the refreshable list, the pinned calendar and then the overlays, in
    // drawing order.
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
            // The offset moves the whole list down to open the refresh slot without changing its
            // scroll position.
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
                // Items keep fixed keys 0, 1 and 2. The pinning check above finds the calendar by
                // index 1, so a new item placed before it would change when the pinned copy shows.
                item(key = 0) {
                    TaskPageHeader(uiState = uiState, context = pageContext)
                }
                item(key = 1) {
                    // This strip and the pinned copy share calendarScrollState, so the horizontal
                    // date position matches when one replaces the other.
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
            // Composed after the list inside the refresh box, so it draws above the list. The
            // offset computed earlier moves it vertically.
            NookPullRefreshRingIndicator(
                pullRefreshState,
                uiState.isRefreshing,
                isSettlingAfterRefresh,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset { IntOffset(0, indicatorOffsetPx) }
            )
        }
        // Drawn over the top of the list with an opaque background, so it hides the list rows that
        // scroll beneath it.
        if (showPinnedCalendar) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(pinnedCalendarHeight)
                    .clip(RectangleShape)
                    .background(ColorPalette.background)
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
                    // This 8dp spacer is the extra 8dp added in pinnedCalendarHeight.
                    Box(modifier = Modifier.fillMaxWidth().height(8.dp))
                }
            }
        }
        // The reward dialog waits while the completion sheet is up or the task tab is hidden. It
        // shows once both clear, as long as rewardStage is still set.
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
        // LocalActivity can be null when no activity hosts this composition; in that case the
        // long-press menu is never attached.
        val activity = LocalActivity.current
        val taskLongPressMenu = uiState.taskLongPressMenu
        // Re-keyed on the menu state, so each new menu value detaches the old overlay in onDispose
        // before the new one is attached.
        DisposableEffect(taskLongPressMenu, activity) {
            if (taskLongPressMenu != null && activity != null) {
                // The callbacks are passed by position: dismiss, start time, edit, reminder, then
                // delete. Each one forwards to the matching view-model method.
                TaskLongPressMenuWindowOverlay.attach(
                    activity,
                    taskLongPressMenu,
                    { viewModel.dismissTaskLongPressMenu() },
                    { viewModel.onLongPressMenuStartTime() },
                    { viewModel.onLongPressMenuEdit() },
                    {
                        // The view model returns the task id to set a reminder for, or null, which
                        // ends the action here.
                        val taskId = viewModel.beginLongPressReminderFlow()
                        if (taskId != null) {
                            // Three cases: notifications are allowed, so the picker opens right
                            // away; the runtime permission is missing, so the gate asks for it; or
                            // the permission is granted but notifications are still off, so the
                            // gate points to system settings.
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
            // Runs whenever the keys change or the page leaves composition, so an overlay is never
            // left attached to the window.
            onDispose {
                TaskLongPressMenuWindowOverlay.detach()
            }
        }
        // Cancelling the gate drops the pending task as well, so a later resume won't open the
        // picker for it.
        val dismissReminderNotifGate = {
            reminderNotifGate = null
            pendingReminderTaskId = null
        }
        reminderNotifGate?.let { gate ->
            TaskReminderNotifGateDialog(
                gate,
                dismissReminderNotifGate,
                {
                    // Only the gate is cleared here. The pending task id stays so that the
                    // permission result or the next resume can still finish the flow.
                    reminderNotifGate = null
                    when (gate) {
                        // The launcher isn't called from this callback. Setting the flag hands the
                        // launch to the LaunchedEffect that watches it.
                        TaskReminderNotifGate.RequestPostNotifications -> pendingPostNotificationsLaunch = true
                        TaskReminderNotifGate.OpenNotificationSettings ->
                            TaskNotificationPermission.openAppNotificationSettings(pageContext)
                    }
                },
            )
        }
        // The selection and the submitting flag both live in uiState; this dialog only forwards
        // toggles, the confirm and the dismiss.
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
        // Shown while the state holds a selected task. That PlanTaskItem is passed to the
        // full-screen detail content.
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
        // Bottom sheet for abandoning the task whose id is held in the state. Its dialog window is
        // made edge to edge, and the scrim is drawn by the Box below.
        uiState.taskIdToAbandon?.let { taskId ->
            Dialog(
                onDismissRequest = { viewModel.dismissAbandonDialog() },
                properties = DialogProperties(
                    usePlatformDefaultWidth = false,
                    decorFitsSystemWindows = false
                )
            ) {
                TaskDialogDisableWindowDim()
                // A tap anywhere on the dimmed area outside the sheet dismisses the abandon
                // dialog; indication is null, so the tap shows no ripple.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorPalette.black_alpha45)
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
                        // Bottom padding equal to the navigation-bar inset keeps the sheet's
                        // buttons above the system bar, because the dialog's decor doesn't fit
                        // system windows.
                        Box(
                            modifier = Modifier.padding(
                                bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                            )
                        ) {
                            // Callbacks by position: dismiss, abandon without a reason, then
                            // abandon with a reason. abandoningFromDialog shows the
                            // submit-in-progress state.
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
            // Read when the dialog composes and passed on to the completion sheet for its
            // navigation buttons; it may be null.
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
        uiState.taskStartTimePicker?.let { taskStartTimePicker ->
            val today = remember { LocalDate.now() }
            // The remembered today stays as the day the picker first appeared, and minDate stops
            // earlier dates from being chosen.
            PublisherCalendarBottomSheet(
                visible = true,
                initialDate = taskStartTimePicker.sourceDate,
                minDate = today,
                onDismiss = { viewModel.dismissStartTimePicker() },
                onConfirm = { date -> viewModel.onStartTimePickerConfirmed(date) }
            )
        }
        // The permission banner shows only when the state asks for it and notifications are still
        // off at the time of this composition.
        uiState.taskReminderPicker?.let { taskReminderPicker ->
            val showPermissionBanner = taskReminderPicker.showNotificationPermissionBanner &&
                !TaskNotificationPermission.areNotificationsAllowed(pageContext)
            // Arguments by position: visible, title, the selected list date, the initial
            // hour-minute label, the banner flag, the settings opener, two flags, then dismiss and
            // confirm with the picked hour and minute.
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
        // These four collectors each run for as long as the page is composed and restart only if
        // the viewModel instance changes. Each event they receive shows one short toast.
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

// Completion overlay: a dimmed backdrop that dismisses on tap, with a bottom sheet
// whose actions open the task detail page.
@Composable
private fun TaskPageContent(
    model: TaskViewModel,
    requestedTaskId: Long?,
    context: Context,
    uiState: State<TaskUiState>,
) {
    // Completion overlay body: the backdrop dismisses with the default arguments, and both sheet
    // buttons dismiss with clearDuration = true before navigating.
    TaskDialogDisableWindowDim()

    val overlayInteraction = remember { MutableInteractionSource() }
    // Remembered per model, so the backdrop's click lambda stays the same object across
    // recompositions.
    val dismissOverlay = remember(model) { {
            model.dismissCompletionDialog()
        } }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(ColorPalette.black_alpha45)
                .clickable(
                    indication = null,
                    interactionSource = overlayInteraction,
                    onClick = dismissOverlay,
                ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        val sheetInteraction = remember { MutableInteractionSource() }
        // Consumes taps on the sheet so they don't reach the dismissing backdrop.
        val swallowSheetTap = remember { {} }
        // The sheet's own clickable takes taps on empty sheet space, so they don't fall through to
        // the backdrop and close the overlay.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(Color.White)
                    .clickable(
                        indication = null,
                        interactionSource = sheetInteraction,
                        onClick = swallowSheetTap,
                    ),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier =
                    Modifier.padding(
                        bottom =
                            WindowInsets.navigationBars
                                .asPaddingValues()
                                .calculateBottomPadding(),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The duration is read through the State on each recomposition, so the sheet shows
                // the latest completion duration from uiState.
                TaskCompletionSheetContent(
                    duration = taskUiState(uiState).completionDuration,
                    onWriteFeelingClick = remember(model, requestedTaskId, context) {
                        {
                            model.dismissCompletionDialog(clearDuration = true)
                            // With a null task id the sheet just closes; the detail page opens
                            // only when an id exists, and this button also sets openWriteFeeling
                            // to true.
                            requestedTaskId?.let { id ->
                                ARouter.getInstance().build("/app/task_detail")
                                    .withString("taskId", id.toString())
                                    .withBoolean("openWriteFeeling", true)
                                    .navigation(context)
                            }
                        }
                    },
                    onViewTasksClick = remember(model, requestedTaskId, context) {
                        {
                            model.dismissCompletionDialog(clearDuration = true)
                            requestedTaskId?.let { id ->
                                ARouter.getInstance().build("/app/task_detail")
                                    .withString("taskId", id.toString())
                                    .navigation(context)
                            }
                        }
                    },
                )
            }
        }
    }
}

// ── Private helpers ──────────────────────────────────────────────────────────

private fun taskUiState(state: State<TaskUiState>): TaskUiState = state.value

/**
 * This and the setters below only write or read MutableState.value. Each write triggers
 * recomposition of any readers.
 */
private fun setTaskId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setReminderGate(state: MutableState<TaskReminderNotifGate?>, value: TaskReminderNotifGate?) {
    state.value = value
}

/**
 * Returns the stored task id unchanged; the name is used as it stands by onReminderConfirmed.
 */
private fun readReminderTime(state: MutableState<Long?>): Long? = state.value

private fun setPostNotificationsPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

    /** 页面恢复时发放待领奖励，并按需静默刷新任务列表。 */
    private fun DisposableEffectScope.observeResumeRefresh(
        lifecycleOwner: LifecycleOwner,
        isLoggedIn: Boolean,
        model: TaskViewModel
    ): DisposableEffectResult
    {
        // The observer keeps the isLoggedIn value it was created with, which is why the caller
        // re-keys the effect when login state changes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isLoggedIn)
            {
                model.flushPendingRewardIfNeeded()
                // The shared flag is cleared before refreshing, so one refresh request is served
                // by one resume and later resumes skip it.
                if (TaskListRefreshRequest.pendingRefresh)
                {
                    TaskListRefreshRequest.pendingRefresh = false
                    model.silentRefresh()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returns the onDispose result, so the caller's DisposableEffect removes this observer
        // when its keys change or it leaves composition.
        return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /** 通知权限结果返回后，取出待设置提醒的任务并打开提醒选择器。 */
    private fun handleNotifPermissionResult(
        model: TaskViewModel,
        reminderTime: MutableState<Long?>,
        granted: Boolean
    )
    {
        // The pending id is read and then cleared, so the result is handled at most once. A grant
        // opens the picker normally, and a denial opens it with true as the second argument.
        val pendingTime = reminderTime.value
        reminderTime.value = null
        if (pendingTime != null)
        {
            if (granted) model.showTaskReminderPicker(pendingTime)
            else model.showTaskReminderPicker(pendingTime, true)
        }
    }

    /** 从系统设置返回时，若通知已开启则继续打开待处理的提醒选择器。 */
    private fun DisposableEffectScope.observeReminderResume(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        model: TaskViewModel,
        reminderTime: MutableState<Long?>,
        notifGate: MutableState<TaskReminderNotifGate?>
    ): DisposableEffectResult
    {
        val observer = LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // Returns early when no task is waiting. The next check also waits while a gate dialog
            // is still showing, so the picker never opens underneath it.
            val pendingTime = reminderTime.value ?: return@LifecycleEventObserver
            if (notifGate.value != null) return@LifecycleEventObserver
            if (TaskNotificationPermission.areNotificationsAllowed(context))
            {
                reminderTime.value = null
                model.showTaskReminderPicker(pendingTime)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /** 顶部头像与能量区域；未登录时点击跳转登录页。 */
    @Composable
    private fun LazyItemScope.TaskPageAvatarSection(
        states: State<TaskUiState>,
        context: Context
    )
    {
        // The State is read once at the top, so one recomposition passes a single consistent
        // snapshot to AvatarSection.
        val s = states.value
        // Login is checked when tapped, not when composed. A signed-in tap records the
        // energy_dashboard_view event with from=top_bar before opening the energy page, and a
        // signed-out tap goes to login.
        val onOpenEnergyDashboard: () -> Unit = remember(context) {
            {
                if (UserSessionManager.isLoggedIn(context))
                {
                    Tracker.trackWithThirdPartyVendors(
                        "energy_dashboard_view",
                        mapOf("from" to "top_bar")
                    )
                    ARouter.getInstance().build("/app/energy").navigation()
                }
                else ARouter.getInstance().build("/app/login").navigation()
            }
        }
        // Same login check at tap time: signed-in users open the player avatar page, and others go
        // to login.
        val onOpenPlayerAvatar: () -> Unit = remember(context) {
            {
                if (UserSessionManager.isLoggedIn(context)) ARouter.getInstance().build("/app/player_avatar")
                    .navigation()
                else ARouter.getInstance().build("/app/login").navigation()
            }
        }
        AvatarSection(
            energyValue = s.energyValue,
            planStatusText = s.planStatusText,
            planProgress = s.planProgress,
            avatarUrl = s.avatarUrl,
            avatarCacheKey = s.avatarCacheKey,
            onEnergyClick = onOpenEnergyDashboard,
            onAvatarClick = onOpenPlayerAvatar,
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 0.dp)
        )
    }

    /** 日期选择条，选中日期交给 model 处理。 */
    @Composable
    private fun LazyItemScope.TaskPageCalendarSection(
        states: State<TaskUiState>,
        model: TaskViewModel,
        todayIndex: Int,
        todayIndexScroll: ScrollState
    )
    {
        // The date range and the selected day are read from the same State, so the strip can't mix
        // values from two emissions.
        val dateRangeStart = states.value.dateRangeStart
        val dateRangeEnd = states.value.dateRangeEnd
        val selectedDate = states.value.selectedDate
        // Remembered per model, so the strip gets the same date callback instance across
        // recompositions.
        val onSelectDate = remember(model) { { date: LocalDate -> model.selectDate(date) } }
        // The strip receives todayIndex and todayIndexScroll as its trigger and scroll state. This
        // caller adds 5dp top and 16dp bottom padding.
        CalendarSection(
            dateRangeStart,
            dateRangeEnd,
            selectedDate,
            onSelectDate,
            todayIndex,
            todayIndexScroll,
            Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp, top = 5.dp)
        )
    }

// Renders a single lazy item: an empty-state banner when there are no plans,
// otherwise the plan list section with its event callbacks.
@Composable
private fun LazyItemScope.TaskPageItem(
    model: TaskViewModel,
    state: State<TaskUiState>
) {
    // An empty plan list shows a centered 306dp-high placeholder with the empty title instead of
    // the plan section.
    if (taskUiState(state).plans.isEmpty()) {
        // The two gradients mirror each other, so the 50dp lines on each side of the title fade
        // out into the page background at their outer ends.
        val leftBrush = Brush.horizontalGradient(
            colors = listOf(ColorPalette.background, ColorPalette.neutralA3)
        )
        val rightBrush = Brush.horizontalGradient(
            colors = listOf(ColorPalette.neutralA3, ColorPalette.background)
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(306.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .height(1.dp)
                        .background(brush = leftBrush)
                )
                Spacer(modifier = Modifier.width(16.dp))
                Text(
                    text = stringResource(R.string.history_review_empty_title),
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(modifier = Modifier.width(16.dp))
                Box(
                    modifier = Modifier
                        .width(50.dp)
                        .height(1.dp)
                        .background(brush = rightBrush)
                )
            }
        }
    } else {
        // The first task is highlighted only when the displayed date is today.
        PlanListSection(
            plans = taskUiState(state).plans,
            yesterdayCompletedPlans = taskUiState(state).yesterdayCompletedPlans,
            highlightFirstTask = taskUiState(state).displayedDate == LocalDate.now(),
            taskTipBanner = run {
                val today = LocalDate.now()
                // The tip banner appears only when all three hold: the list shows today, the tip
                // wasn't dismissed today, and at least one past task is unfinished. Otherwise null
                // hides it.
                if (taskUiState(state).displayedDate == today
                    && taskUiState(state).taskTipDismissedDate != today
                    && taskUiState(state).pastIncompleteTotalCount > 0
                ) {
                    // The banner shows the past-unfinished count; its move action opens the
                    // move-to-today dialog, and its dismiss records the tip as dismissed.
                    TaskTipBannerState(
                        pendingCount = taskUiState(state).pastIncompleteTotalCount,
                        onMoveToToday = { model.openMoveToTodayDialog() },
                        onDismiss = { model.dismissTaskTip() }
                    )
                } else {
                    null
                }
            },
            onDeletePlan = { model.deletePlan(it) },
            onTaskGoClick = { task -> model.onTaskGoClick(task) },
            onTaskLongClick = { task, offset, bounds ->
                model.onTaskItemLongPress(task, offset, bounds)
            },
            onTaskCheckboxClick = { task -> model.onTaskCheckboxClick(task) },
            onYesterdayCompletedOpen = { planId, phaseId, phaseTitle ->
                model.onYesterdayCompletedOpen(planId, phaseId, phaseTitle)
            },
            onYesterdayCompletedLongPress = { plan ->
                model.onYesterdayCompletedCardLongPress(plan)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
        )
    }
}

@Composable
private fun RewardDialogContent(
    model: TaskViewModel,
    state: State<TaskUiState>
) {
    // The rewardStage non-null assertion relies on the caller composing this only when a reward
    // stage is set; a null stage would throw here.
    TaskDialogDisableWindowDim()
    when (taskUiState(state).rewardStage!!) {
        // The two stages differ only in their title text. Both close and confirm just dismiss the
        // reward dialog.
        RewardStage.HALF -> RewardDialog(
            title = stringResource(R.string.task_reward_title_50),
            buttonText = stringResource(R.string.task_reward_button_claim),
            onClose = remember(model) { { model.dismissRewardDialog() } },
            onConfirm = remember(model) { { model.dismissRewardDialog() } }
        )
        RewardStage.FULL -> RewardDialog(
            title = stringResource(R.string.task_reward_title_100),
            buttonText = stringResource(R.string.task_reward_button_claim),
            onClose = remember(model) { { model.dismissRewardDialog() } },
            onConfirm = remember(model) { { model.dismissRewardDialog() } }
        )
    }
}

/**
 * The order matters: the task id is read before anything is cleared. Then the gate is removed, the
 * picker opens with true as the second argument, and the stored id is dropped last.
 */
private fun onReminderConfirmed(
    model: TaskViewModel,
    taskIdBySheetToken: MutableState<Long?>,
    notifGate: MutableState<TaskReminderNotifGate?>
) {
    val taskId = readReminderTime(taskIdBySheetToken)
    setReminderGate(notifGate, null)
    if (taskId != null) {
        model.showTaskReminderPicker(taskId, true)
    }
    setTaskId(taskIdBySheetToken, null)
}

private fun onNotifGateAction(
    gate: TaskReminderNotifGate,
    context: Context,
    notifGate: MutableState<TaskReminderNotifGate?>,
    postNotificationsPending: MutableState<Boolean>
) {
    // Both branches close the gate first. The runtime branch only raises the pending-launch flag,
    // while the settings branch opens the settings screen directly.
    when (gate) {
        TaskReminderNotifGate.RequestPostNotifications -> {
            setReminderGate(notifGate, null)
            setPostNotificationsPending(postNotificationsPending, true)
        }
        TaskReminderNotifGate.OpenNotificationSettings -> {
            setReminderGate(notifGate, null)
            TaskNotificationPermission.openAppNotificationSettings(context)
        }
    }
}

@Composable
internal fun TaskDetailContent(
    uiState: PlanTaskItem,
    viewModel: TaskViewModel,
    modifier: Modifier = Modifier
) {
    val taskInfo = uiState
    val model = viewModel
    // Lambdas are remembered with the task as a key, so abandon and help rebuild when a different
    // task is shown.
    TaskDetailDialog(
        task = taskInfo,
        onDismiss = remember(model) { { model.dismissTaskDetailDialog() } },
        onAbandonClick = remember(model, taskInfo) { { model.startAbandonFromDialog(taskInfo.taskId) } },
        onHelpClick = remember(taskInfo, model) {
            {
                // Opens the task detail page with the task's fields as extras; planTitle is passed
                // explicitly as null. The dialog closes after navigation starts.
                ARouter.getInstance()
                    .build("/app/task_detail")
                    .withString("taskId", taskInfo.taskId.toString())
                    .withString("taskTitle", taskInfo.taskTitle)
                    .withString("taskDesc", taskInfo.taskDesc)
                    .withString("benefitLabel", taskInfo.rewardText)
                    .withInt("status", taskInfo.statusRaw)
                    .withString("planTitle", null)
                    .withString("realBenefits", taskInfo.taskBenefits)
                    .navigation()
                model.dismissTaskDetailDialog()
            }
        },
        onOkClick = remember(model) { { model.completeTaskFromDialog() } }
    )
}

// ── Entry points used by TaskPage ────────────────────────────────────────────

/** 列表首项：头像、能量与计划进度。 */
@Composable
internal fun LazyItemScope.TaskPageHeader(uiState: TaskUiState, context: Context) {
    // rememberUpdatedState turns the plain state into a State that always holds the latest value,
    // which is the form the private section composables take.
    TaskPageAvatarSection(rememberUpdatedState(uiState), context)
}

/** 列表第三项：空态或计划列表；加载失败且无数据时点击空态重试。 */
@Composable
internal fun LazyItemScope.TaskSectionList(
    uiState: TaskUiState,
    viewModel: TaskViewModel,
    onRetry: () -> Unit,
) {
    // The item becomes tappable only when loading failed and there are no plans, so a tap on the
    // empty placeholder retries. Otherwise taps pass through untouched.
    val failedEmpty = uiState.errorMessage != null && uiState.plans.isEmpty()
    Box(modifier = if (failedEmpty) Modifier.clickable(onClick = onRetry) else Modifier) {
        TaskPageItem(viewModel, rememberUpdatedState(uiState))
    }
}

/** 里程碑报酬弹层内容（仅在 rewardStage 非空时组合）。 */
@Composable
internal fun TaskRewardDialogContent(uiState: TaskUiState, viewModel: TaskViewModel) {
    // Wraps the state the same way as the header, so the reward content reads the newest
    // rewardStage.
    RewardDialogContent(viewModel, rememberUpdatedState(uiState))
}

/** 完成任务后的底部弹层：写感受 / 查看任务。 */
@Composable
internal fun TaskCompletionDialogContent(
    completedTaskId: Long?,
    uiState: TaskUiState,
    viewModel: TaskViewModel,
    context: Context,
) {
    // The completed task id is passed apart from uiState; it decides whether the sheet's buttons
    // can navigate.
    TaskPageContent(viewModel, completedTaskId, context, rememberUpdatedState(uiState))
}

/**
 * Asks for notifications before a reminder can be set: the runtime request or the system settings,
 * depending on [gate]. Cancel and outside taps call [onDismiss]; outside taps are ignored.
 */
@Composable
internal fun TaskReminderNotifGateDialog(
    gate: TaskReminderNotifGate,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Arguments by position: shown, dismiss, title, confirm label, confirm action, dismiss. The
    // confirm label depends on the gate kind.
    TitleContentDialog(
        true,
        onDismiss,
        stringResource(R.string.task_reminder_notification_gate_title),
        when (gate) {
            TaskReminderNotifGate.RequestPostNotifications ->
                stringResource(R.string.task_reminder_notification_gate_request)
            TaskReminderNotifGate.OpenNotificationSettings ->
                stringResource(R.string.task_reminder_notification_gate_open_settings)
        },
        stringResource(R.string.common_dialog_cancel),
        onConfirm,
        onDismiss,
        // The confirm clears the gate itself and keeps the pending reminder for the permission result.
        dismissAfterConfirm = false,
        dismissOnClickOutside = false,
    ) {
        // The body message also follows the gate: one text for the runtime request, another for
        // going to settings.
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

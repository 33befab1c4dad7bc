package com.lorvoro.nook_client.main

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskNotificationPermission
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateFabDefaults
import com.lorvoro.nook_client.page.home.task.clampTaskQuickCreateTitle
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateMenu
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskReminderNotifGate

import java.time.LocalDate

/**
 * These file-level states outlive any one composition and are shared by every caller in this file.
 */
private var isMainSheetVisible by mutableStateOf(false)

private var inputValue by mutableStateOf(TextFieldValue(""))

private var datePreset by mutableStateOf(TaskQuickCreateDatePreset.Today)

private var selectedDate by mutableStateOf(LocalDate.now())

private var bottomBarSlot by mutableStateOf<TaskQuickCreateBottomBarSlot>(TaskQuickCreateBottomBarSlot.Calendar)

private var durationPreset by mutableStateOf<TaskQuickCreateDurationPreset>(TaskQuickCreateDurationPreset.None)

private var titleText by mutableStateOf("")

private var reminderPreset by mutableStateOf(TaskQuickCreateReminderPreset.None)

private var notesText by mutableStateOf("")

private var isDatePickerVisible by mutableStateOf(false)

private var isTimeSheetOpen by mutableStateOf(false)

private var isReminderPickerOpen by mutableStateOf(false)

private var reminderMillis by mutableStateOf<Long?>(null)

private var notifGate by mutableStateOf<TaskReminderNotifGate?>(null)

private var pendingReminderAction by mutableStateOf(QuickCreateReminderPendingAction.None)

private var isQuickCreateInputShown by mutableStateOf(false)

private var isRecording by mutableStateOf(false)

private var baseText by mutableStateOf("")

private var isInputFocused by mutableStateOf(false)

private var permissionCallback by mutableStateOf<((Boolean) -> Unit)?>(null)

// Remembers the text typed before recording so the recognized speech is appended to it.
private fun startVoiceRecording(service: VoiceInputService, context: Context) {
    // A second start would capture the base text again and start the service twice.
    if (isRecording) return
    baseText = inputValue.text
    isRecording = true
    LogUtil.i("NOOK_VOICE", "[MainRoute] startVoiceRecording baseTextLen=${baseText.length}")
    service.start(context, false)
}

private fun stopVoiceRecording(service: VoiceInputService, recognized: String) {
    // Without a matching start, the base text could be stale from an earlier session.
    if (!isRecording) return
    isRecording = false
    LogUtil.i("NOOK_VOICE", "[MainRoute] stopVoiceRecording recognizedLen=${recognized.length} baseTextLen=${baseText.length}")
    // For example, base "Buy " plus recognized "milk" gives "Buy milk" with the caret at 8; the
    // clamp may shorten it.
    val newText = baseText + recognized
    inputValue = clampTaskQuickCreateTitle(
        TextFieldValue(text = newText, selection = TextRange(newText.length))
    )
    service.cancel()
}

private fun ensureNotifForQuickCreateReminder(
    context: Context,
    action: QuickCreateReminderPendingAction,
    onGranted: () -> Unit,
) {
    // When notifications are already allowed, the action runs at once and any earlier pending
    // action is left untouched.
    if (TaskNotificationPermission.areNotificationsAllowed(context)) {
        onGranted()
        return
    }
    // The action is recorded before a gate is chosen so that the resume observer or the permission
    // callback can finish it once notifications are allowed.
    pendingReminderAction = action
    // The runtime permission is requested first; if it is already granted but notifications are
    // still disallowed, only the settings screen can change that.
    if (!TaskNotificationPermission.isPostNotificationsRuntimeGranted(context)) {
        notifGate = TaskReminderNotifGate.RequestPostNotifications
        return
    }
    notifGate = TaskReminderNotifGate.OpenNotificationSettings
}

// Closes the gate; if an action was pending, the reminder tab stays selected and the input stays shown.
private fun dismissQuickCreateReminderNotifGateKeepReminderUi() {
    // Read before the reset below, which clears it.
    val pending = pendingReminderAction
    notifGate = null
    pendingReminderAction = QuickCreateReminderPendingAction.None
    if (pending != QuickCreateReminderPendingAction.None) {
        bottomBarSlot = TaskQuickCreateBottomBarSlot.Reminder
        isQuickCreateInputShown = true
    }
}

private fun DisposableEffectScope.reminderResumeEffect(owner: LifecycleOwner, context: Context): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
            // Replays only after the gate is closed and only when notifications are now allowed.
            if (notifGate != null) return@LifecycleEventObserver
            if (pendingReminderAction == QuickCreateReminderPendingAction.None) return@LifecycleEventObserver
            if (!TaskNotificationPermission.areNotificationsAllowed(context)) return@LifecycleEventObserver
            when (pendingReminderAction) {
                QuickCreateReminderPendingAction.SwitchReminderTab -> {
                    bottomBarSlot = TaskQuickCreateBottomBarSlot.Reminder
                }

                QuickCreateReminderPendingAction.OpenReminderPicker -> {
                    isReminderPickerOpen = true
                }

                QuickCreateReminderPendingAction.None -> Unit
            }
            // Cleared so the action runs once, not on every later resume.
            pendingReminderAction = QuickCreateReminderPendingAction.None
        }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the composition.
    return onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun registerNotifPermissionCallback(context: Context) {
    permissionCallback = { isGranted ->
        if (!isGranted) {
            // A denial closes the gate but keeps the reminder tab and the input on screen.
            dismissQuickCreateReminderNotifGateKeepReminderUi()
        } else if (!TaskNotificationPermission.areNotificationsAllowed(context)) {
            // Permission granted but notifications still off: the action is dropped and the gate
            // is left as it is.
            pendingReminderAction = QuickCreateReminderPendingAction.None
        } else {
            when (pendingReminderAction) {
                QuickCreateReminderPendingAction.SwitchReminderTab -> { bottomBarSlot = TaskQuickCreateBottomBarSlot.Reminder }
                QuickCreateReminderPendingAction.OpenReminderPicker -> { isReminderPickerOpen = true }
                QuickCreateReminderPendingAction.None -> Unit
            }
            pendingReminderAction = QuickCreateReminderPendingAction.None
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.taskQuickCreateMenuOverlay(model: HomeViewModel, context: Context) {
    // Filling the screen lets the menu align to the bottom-end corner above the navigation bar.
    Box(modifier = Modifier.fillMaxSize()) {
        TaskQuickCreateMenu(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(
                        end = TaskQuickCreateFabDefaults.EndInset,
                        bottom = TaskQuickCreateFabDefaults.MenuStackBottomInset,
                    ),
            onAddTask = {
                reminderMillis = null
                model.showTaskQuickCreateMenu = false
                model.showTaskQuickCreateInput = true
            },
            onGoalPlan = {
                model.showTaskQuickCreateMenu = false
                if (UserSessionManager.isLoggedIn(context)) {
                    // The goal plan route is opened only with a session; otherwise the login route
                    // is opened instead.
                    ARouter.getInstance().build("/app/goal_plan").navigation()
                } else {
                    ARouter.getInstance().build("/app/login").navigation()
                }
            },
        )
    }
}

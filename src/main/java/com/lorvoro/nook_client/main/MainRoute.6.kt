package com.lorvoro.nook_client.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import androidx.core.content.ContextCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskNotificationPermission
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskReminderNotifGate
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.page.home.task.toQuickCreateDueDate
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 首页快捷创建任务：日期按钮点击，录音中则先停止录音。 */
private fun onMicDateClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    // Every bottom-bar button doubles as a stop button while recording, and never switches a slot
    // during a recording.
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        selectBottomBarSlot(bottomBarSlot, TaskQuickCreateBottomBarSlot.Date)
    }
}

/** 首页快捷创建任务：时间按钮点击，录音中则先停止录音。 */
private fun onMicClockClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        selectBottomBarSlot(bottomBarSlot, TaskQuickCreateBottomBarSlot.Clock)
    }
}

/** 首页快捷创建任务：提醒按钮点击，切换前先确认通知权限。 */
private fun onMicReminderClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    bottomBarSlot: MutableState<TaskQuickCreateBottomBarSlot>,
    context: Context,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>,
    reminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderNotifLaunch: MutableState<Boolean>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        // The tab switch is passed as a callback, so whether it runs depends on the notification
        // check.
        ensureNotifForQuickCreateReminder(
            context = context,
            reminderNotifGate = reminderNotifGate,
            pendingReminderNotifLaunch = pendingReminderNotifLaunch,
            action = QuickCreateReminderPendingAction.SwitchReminderTab
        ) {
            selectBottomBarSlot(bottomBarSlot, TaskQuickCreateBottomBarSlot.Reminder)
        }
    }
}

private fun onMicPanelClick(
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    pickerPanelVisible: MutableState<Boolean>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        setPanelVisible(pickerPanelVisible, true)
    }
}

private fun onMicStartClick(
    context: Context,
    pickingKey: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    permissionDeniedDialogVisible: MutableState<Boolean>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>,
    quickCreateInputText: MutableState<TextFieldValue>
) {
    if (isRecording(pickingKey)) {
        stopVoiceRecording(
            voiceInputService,
            pickingKey,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
    } else {
        // Permission is checked on every tap because the user can revoke it in system settings at
        // any time.
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            startVoiceRecording(
                voiceService = voiceInputService,
                context = context,
                isPicking = pickingKey,
                appliedSttCommittedPrefix = appliedSttCommittedPrefix,
                quickCreateInputText = quickCreateInputText
            )
        } else {
            // Without permission, an explanation dialog is shown here instead of the system
            // request, which is only launched from requestRecordPermission.
            LogUtil.i("NOOK_VOICE", "[MainRoute] 点击麦克风但未授权，弹出权限说明弹窗")
            setPermissionDialogVisible(permissionDeniedDialogVisible, true)
        }
    }
}

private fun onQuickCreateSubmit(
    context: Context,
    scope: CoroutineScope,
    isRecordingTask: MutableState<Boolean>,
    voiceInputService: VoiceInputService,
    quickCreateInputText: MutableState<TextFieldValue>,
    taskQuickDatePreset: MutableState<TaskQuickCreateDatePreset>,
    customDueDate: MutableState<LocalDate>,
    taskVm: TaskViewModel,
    homeVm: HomeViewModel,
    isTaskCreating: MutableState<Boolean>,
    reminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderNotifLaunch: MutableState<Boolean>,
    sendBeatScale: MutableState<Float>,
    sendBeatBrightness: MutableState<Float>,
    partialVoiceText: State<String>,
    appliedSttCommittedPrefix: MutableState<String>
) {
    // While recording, submit only stops the recording and returns, so the text just transcribed
    // is not sent; a second tap is needed to create the task.
    if (isRecording(isRecordingTask)) {
        stopVoiceRecording(
            voiceInputService,
            isRecordingTask,
            partialVoiceText,
            appliedSttCommittedPrefix,
            quickCreateInputText
        )
        return
    }
    // The title is trimmed, so input that is only whitespace counts as empty and is dropped
    // silently, with no message.
    val title = readInputText(quickCreateInputText).text.trim()
    if (title.isEmpty()) {
        return
    }
    // A logged-out user is sent to the login route before anything is created, and the typed text
    // stays in the field.
    if (!UserSessionManager.isLoggedIn(context)) {
        ARouter.getInstance().build("/app/login").navigation()
        return
    }
    // The date is read at tap time, so a preset is resolved against the day the user submits.
    val today = LocalDate.now()
    val datePreset = readDatePreset(taskQuickDatePreset)
    val dueDateParam = toQuickCreateDueDate(
        preset = datePreset,
        today = today,
        customDate = readDueDate(customDueDate)
    )
    // Title and due date are fixed before the coroutine starts, so edits made while the send is
    // running do not change this task.
    scope.launch {
        sendQuickCreateTask(
            taskVm = taskVm,
            title = title,
            dueDate = dueDateParam,
            context = context,
            homeVm = homeVm,
            isTaskCreating = isTaskCreating,
            reminderNotifGate = reminderNotifGate,
            pendingReminderNotifLaunch = pendingReminderNotifLaunch,
            sendBeatScale = sendBeatScale,
            sendBeatBrightness = sendBeatBrightness
        )
    }
}

private fun requestRecordPermission(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permissionDeniedDialogVisible: MutableState<Boolean>
) {
    // The explanation dialog is hidden before the system prompt opens, so the two never show
    // together.
    setPermissionDialogVisible(permissionDeniedDialogVisible, false)
    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

private fun handleReminderGate(
    gate: TaskReminderNotifGate,
    context: Context,
    reminderNotifGate: MutableState<TaskReminderNotifGate?>,
    pendingReminderNotifLaunch: MutableState<Boolean>
) {
    // Both branches clear the gate first, so its dialog closes whatever the choice.
    when (gate) {
        TaskReminderNotifGate.RequestPostNotifications -> {
            setReminderGate(reminderNotifGate, null)
            // Only a flag is set here; the system notification request itself is not issued in
            // this function.
            setFlag(pendingReminderNotifLaunch, true)
        }

        TaskReminderNotifGate.OpenNotificationSettings -> {
            setReminderGate(reminderNotifGate, null)
            TaskNotificationPermission.openAppNotificationSettings(context)
        }
    }
}

package com.lorvoro.nook_client.page.home.task

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.login.session.UserSessionManager

import java.time.LocalDate

object TaskPageKt
{

    /** 页面恢复时发放待领奖励，并按需静默刷新任务列表。 */
    private fun DisposableEffectScope.observeResumeRefresh(
        lifecycleOwner: LifecycleOwner,
        isLoggedIn: Boolean,
        model: TaskViewModel
    ): DisposableEffectResult
    {
        // isLoggedIn is captured when the effect starts, so the observer keeps that value until
        // the effect is recreated.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isLoggedIn)
            {
                model.flushPendingRewardIfNeeded()
                if (TaskListRefreshRequest.pendingRefresh)
                {
                    // Clear the shared flag before refreshing so one request causes exactly one
                    // silent refresh, even across several resumes.
                    TaskListRefreshRequest.pendingRefresh = false
                    model.silentRefresh()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops resume handling once this effect leaves
        // composition.
        return onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    /** 通知权限结果返回后，取出待设置提醒的任务并打开提醒选择器。 */
    private fun handleNotifPermissionResult(
        model: TaskViewModel,
        reminderTime: MutableState<Long?>,
        granted: Boolean
    )
    {
        val pendingTime = reminderTime.value
        // Consume the pending time whether or not permission was granted, so each result is
        // handled at most once. A null time means nothing was waiting.
        reminderTime.value = null
        if (pendingTime != null)
        {
            // The picker opens in both cases; a denial only adds the extra true flag.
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
            val pendingTime = reminderTime.value ?: return@LifecycleEventObserver
            // While a notification gate is showing, leave the pending time to that flow instead of
            // opening the picker here.
            if (notifGate.value != null) return@LifecycleEventObserver
            if (TaskNotificationPermission.areNotificationsAllowed(context))
            {
                // Clear before showing so a later resume cannot reopen the picker. If
                // notifications are still off, the time stays pending and the next resume checks
                // again.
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
        val s = states.value
        val onOpenEnergyDashboard: () -> Unit = remember(context) {
            {
                // Login is checked at click time, so the cached lambda stays correct after signing
                // in or out.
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
        val dateRangeStart = states.value.dateRangeStart
        val dateRangeEnd = states.value.dateRangeEnd
        val selectedDate = states.value.selectedDate
        // Remembered per model so the date callback keeps the same identity across recompositions.
        val onSelectDate = remember(model) { { date: LocalDate -> model.selectDate(date) } }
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
}

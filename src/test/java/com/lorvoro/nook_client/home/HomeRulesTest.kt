/*
 * Checks the TASK tab's pure mapping rules: server status codes and reward JSON become labels, and
 * quick-create date, duration and reminder presets convert to and from their API forms. The last
 * test builds TaskViewModel in its own ViewModelStore with no activity. It waits for uiState to
 * fill from HomeBackend, drives the move-to-today and delete-plan actions, and clears the store at
 * the end.
 */
package com.lorvoro.nook_client.home

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskStatus
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.page.home.task.TaskViewModelMapping
import com.lorvoro.nook_client.page.home.task.mapEstimatedDurationStringToQuickCreate
import com.lorvoro.nook_client.page.home.task.mapReminderAtIsoToQuickCreate
import com.lorvoro.nook_client.page.home.task.quickCreateEstimatedDurationApiString
import com.lorvoro.nook_client.page.home.task.quickCreatePresetForPickedDate
import com.lorvoro.nook_client.page.home.task.reminderAtIsoForQuickCreate
import com.lorvoro.nook_client.page.home.task.toQuickCreateDueDate
import com.lorvoro.nook_client.page.home.taskdetail.parseTaskRewardTags
import com.lorvoro.nook_client.page.online.data.model.PersonalTaskItem
import com.lorvoro.nook_client.stubs.server.HomeBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    /**
     * Builds a minimal PersonalTaskItem in which only status and reward vary; every other field is
     * fixed.
     */
    private fun item(status: Int, reward: String?) = PersonalTaskItem(1, "t", null, null, reward, status)

    @Test
    fun rewardAndStatusMapping() {
        // Status 1 maps to COMPLETED, and the reward text sums every entry's amount whatever its
        // type, so 2 + 3 gives "能量+5".
        val done = TaskViewModelMapping.mapPersonalTaskItem(item(1, """[{"type":"grow_art","amount":2},{"type":"grow_diet","amount":3}]"""))
        assertEquals(TaskStatus.COMPLETED, done.status)
        assertEquals("能量+5", done.rewardText)
        // Status 4 maps to ABANDONED even when the reward is null.
        assertEquals(TaskStatus.ABANDONED, TaskViewModelMapping.mapPersonalTaskItem(item(4, null)).status)
        // An unknown status such as 7 falls back to NOT_STARTED, and reward text that is not JSON
        // yields an empty reward text instead of an error.
        val odd = TaskViewModelMapping.mapPersonalTaskItem(item(7, "not json"))
        assertEquals(TaskStatus.NOT_STARTED, odd.status)
        assertEquals("", odd.rewardText)
        // The tag list starts with the total energy tag, then has one tag per entry in order. The
        // type matches whatever its case, since "GROW_ART" still gives "艺术+2".
        assertEquals(listOf("能量+5", "艺术+2", "饮食+3"), parseTaskRewardTags("""[{"type":"GROW_ART","amount":2},{"type":"grow_diet","amount":3}]""").map { it.label })
        // A reward that sums to zero yields no tags at all, not even the energy tag.
        assertTrue(parseTaskRewardTags("""[{"type":"grow_art","amount":0}]""").isEmpty())
    }

    @Test
    fun dateDurationAndReminderPresets() {
        // 13 December 2026 is a Sunday, so the next day is both Tomorrow and next Monday.
        val sunday = LocalDate.of(2026, 12, 13)
        // From that Sunday, NextMonday resolves to the 14th, while Custom with no picked date
        // keeps the reference date.
        assertEquals(LocalDate.of(2026, 12, 14), TaskQuickCreateDatePreset.NextMonday.toQuickCreateDueDate(sunday, null))
        assertEquals(sunday, TaskQuickCreateDatePreset.Custom.toQuickCreateDueDate(sunday, null))
        // On Sunday next Monday is tomorrow, so a picked Monday reads as Tomorrow.
        assertEquals(TaskQuickCreateDatePreset.Tomorrow, quickCreatePresetForPickedDate(LocalDate.of(2026, 12, 14), sunday))
        // From Thursday the 10th, the 14th is four days away rather than tomorrow, so the same
        // pick reads as NextMonday.
        assertEquals(TaskQuickCreateDatePreset.NextMonday, quickCreatePresetForPickedDate(LocalDate.of(2026, 12, 14), LocalDate.of(2026, 12, 10)))
        // A custom "65min" is normalised for the API: 65 = 60 + 5 gives "1h5min". The None preset
        // sends no duration, whatever the custom text holds.
        assertEquals("1h5min", quickCreateEstimatedDurationApiString(TaskQuickCreateDurationPreset.Custom, "65min"))
        assertEquals(null, quickCreateEstimatedDurationApiString(TaskQuickCreateDurationPreset.None, "65min"))
        // A server value of "12min" maps to the Min10 preset with no custom text. "120分钟" has no
        // preset, so it comes back as Custom with the normalised text "2h".
        assertEquals(TaskQuickCreateDurationPreset.Min10 to null, mapEstimatedDurationStringToQuickCreate("12min"))
        assertEquals(TaskQuickCreateDurationPreset.Custom to "2h", mapEstimatedDurationStringToQuickCreate("120分钟"))
        // The H19 preset gives a local ISO time with no zone, 19:00:00 on the due date. The None
        // preset gives null even when a custom "8:30" is set.
        assertEquals("2026-12-13T19:00:00", reminderAtIsoForQuickCreate(sunday, TaskQuickCreateReminderPreset.H19, null))
        assertEquals(null, reminderAtIsoForQuickCreate(sunday, TaskQuickCreateReminderPreset.None, "8:30"))
        // Parsing back, 07:00 matches H07 exactly, while 08:30 matches no preset and becomes
        // Custom.
        assertEquals(TaskQuickCreateReminderPreset.H07 to null, mapReminderAtIsoToQuickCreate("2026-12-13T07:00:00"))
        assertEquals(TaskQuickCreateReminderPreset.Custom, mapReminderAtIsoToQuickCreate("2026-12-13T08:30:00").first)
    }

    @Test
    fun moveToTodayGroupsPastTasksByDateAndDeletePlanRemovesItsPhase() {
        val phone = "13900000401"
        Home.login(phone)
        val today = LocalDate.now()
        // Seeds three past, unfinished tasks across two plans: one yesterday and two three days
        // ago. The task dated today (keep) does not count as past.
        HomeBackend.addPlanTask(phone, "p9", "ph9", "写作计划", "写300字", today.minusDays(1))
        HomeBackend.addPlanTask(phone, "p9", "ph9", "写作计划", "列提纲", today.minusDays(3))
        HomeBackend.addPlanTask(phone, "p10", "ph10", "绘画计划", "画一张速写", today.minusDays(3))
        val keep = HomeBackend.addPlanTask(phone, "p10", "ph10", "绘画计划", "调色练习", today)
        val store = ViewModelStore()
        // AndroidViewModelFactory hands the view model the Robolectric application, so
        // TaskViewModel loads from HomeBackend as it does in the app.
        val vm = ViewModelProvider.create(store, ViewModelProvider.AndroidViewModelFactory.getInstance(Home.app))[TaskViewModel::class.java]
        // Waits until the load has produced both the three past tasks and a non-empty plan list.
        Screen.waitUntil { vm.uiState.value.pastIncompleteTotalCount == 3 && vm.uiState.value.plans.isNotEmpty() }
        val groups = vm.uiState.value.pastIncompleteUiGroups
        // Groups are ordered oldest date first.
        assertEquals(listOf(today.minusDays(3), today.minusDays(1)), groups.map { it.effectiveDate })
        // The three-days-ago group holds both of that day's tasks, in the order they were added,
        // across the two plans.
        assertEquals(listOf("列提纲", "画一张速写"), groups[0].tasks.map { it.title })
        vm.openMoveToTodayDialog()
        // Opening the dialog preselects every past unfinished task, 3 here.
        assertEquals(3, vm.uiState.value.moveToTodaySelectedTaskIds.size)

        // After the delete, the backend marks the plan's task from today as deleted instead of
        // dropping the record, and the view model's plan list becomes empty.
        vm.deletePlan("p10")
        Screen.waitUntil { HomeBackend.task(keep)!!.get("deleted").asBoolean }
        Screen.waitUntil { vm.uiState.value.plans.isEmpty() }
        // Clearing the store calls the view model's onCleared, which cancels its viewModelScope.
        store.clear()
    }
}

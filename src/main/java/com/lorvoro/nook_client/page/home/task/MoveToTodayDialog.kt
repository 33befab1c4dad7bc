/*
 * Shows a bottom-sheet dialog where the user ticks tasks, grouped by date, and confirms them in
 * one action. The dialog holds no state of its own. The caller passes in the groups, the set of
 * selected task ids and the submitting flag, and each tap is reported back through onToggleTask,
 * onConfirm or onDismiss. MoveToTodayDialog puts the content in a full-window Dialog. Each date
 * group splits its tasks into runs of consecutive equal phaseId with partitionByPhase, then draws
 * one row per task. The preview helpers build sample data dated relative to today.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily
import java.time.LocalDate

/**
 * Stateless wrapper. usePlatformDefaultWidth = false lets the content span the whole window width,
 * and decorFitsSystemWindows = false lets it draw under the system bars, which is why the sheet
 * applies navigationBarsPadding itself.
 */
@Composable
fun MoveToTodayDialog(
    groups: List<MoveToTodayUiGroup>,
    selectedTaskIds: Set<Long>,
    isSubmitting: Boolean,
    onToggleTask: (Long) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Called before the content, which paints its own black scrim at 0.7 alpha across the full
        // window.
        TaskDialogDisableWindowDim()
        MoveToTodayDialogContent(
            groups = groups,
            selectedTaskIds = selectedTaskIds,
            isSubmitting = isSubmitting,
            onToggleTask = onToggleTask,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
}

/**
 * Takes the same inputs as MoveToTodayDialog but needs no Dialog window, so both previews can
 * render it directly.
 */
@Composable
internal fun MoveToTodayDialogContent(
    groups: List<MoveToTodayUiGroup>,
    selectedTaskIds: Set<Long>,
    isSubmitting: Boolean,
    onToggleTask: (Long) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet is capped at 80% of the screen height. For example, an 812dp-tall screen gives a
    // maximum of 649.6dp, and anything taller scrolls inside the task list.
    val sheetMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.8f).dp
    val sheetShape = RoundedCornerShape(36.dp)

    // Full-size backdrop that dismisses on any tap reaching it, with no ripple because indication
    // is null. BottomCenter alignment anchors the sheet to the bottom edge.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.7f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty clickable on the sheet consumes taps inside it, so they never fall through to
        // the backdrop's onDismiss. clip comes before background so the white fill takes the 36dp
        // rounded corners.
        Column(
            modifier =
                Modifier
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth()
                    .heightIn(max = sheetMaxHeight)
                    .clip(sheetShape)
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(32.dp))
            Text(
                text = stringResource(R.string.task_move_to_today_dialog_select_range),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                color = Color(0xFF383838),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = pingFangScFontFamily,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(16.dp))

            // weight(1f, fill = false) lets the list shrink to its content when short. When tall,
            // it only takes the space left under the height cap, so the title and confirm button
            // stay visible while this column scrolls. The padding comes after verticalScroll, so
            // it belongs to the scrolled content.
            Column(
                modifier =
                    Modifier
                        .weight(1f, fill = false)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Groups render in the order given. An empty list leaves only the title and the
                // button.
                groups.forEach { group ->
                    MoveToTodayDateGroup(
                        group = group,
                        selectedTaskIds = selectedTaskIds,
                        onToggleTask = onToggleTask,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // Confirm works only with at least one selection and no submission in progress. For
            // example, selection {} gives disabled, and {1, 4} with isSubmitting false gives
            // enabled. This stops a second confirm while isSubmitting is true.
            MoveToTodayConfirmButton(
                enabled = selectedTaskIds.isNotEmpty() && !isSubmitting,
                onClick = onConfirm,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
private fun MoveToTodayDateGroup(
    group: MoveToTodayUiGroup,
    selectedTaskIds: Set<Long>,
    onToggleTask: (Long) -> Unit,
) {
    /** 日期标题 + 按 phaseId 连续分组的任务列表，组间以分割线隔开。 */
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is filled with the month and day of effectiveDate only, so the year never
        // appears.
        Text(
            text =
                stringResource(
                    R.string.task_move_to_today_dialog_date_label,
                    group.effectiveDate.monthValue,
                    group.effectiveDate.dayOfMonth,
                ),
            modifier = Modifier.fillMaxWidth(),
            color = ColorPalette.theme,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = pingFangScFontFamily,
            lineHeight = 20.sp,
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Recomputed on every recomposition of this group from the current task list.
            val phaseSubGroups = partitionByPhase(group.tasks)
            phaseSubGroups.forEachIndexed { index, sub ->
                if (index > 0) MoveToTodayDivider()
                // A run whose first task has a null phaseTitle gets no header, only its task rows.
                sub.phaseTitle?.let { title -> MoveToTodayPhaseHeader(title = title) }
                sub.tasks.forEach { task ->
                    MoveToTodayTaskRow(
                        task = task,
                        checked = task.taskId in selectedTaskIds,
                        onToggle = { onToggleTask(task.taskId) },
                    )
                }
            }
        }
    }
}

/** 同 phaseId 的连续任务聚合为一个子组，保持原有顺序。 */
private fun partitionByPhase(tasks: List<MoveToTodayUiTask>): List<MoveToTodayPhaseSubGroup> {
    // Needed because the next lines read tasks[0].
    if (tasks.isEmpty()) return emptyList()
    val result = mutableListOf<MoveToTodayPhaseSubGroup>()
    // The first task seeds the current run. For the first preview group the phaseIds are null,
    // "read", "read", null, which yields three runs: [1], [2, 3], [4]. Equal ids that are not
    // adjacent are never merged.
    var currentId = tasks[0].phaseId
    var currentTitle = tasks[0].phaseTitle
    var bucket = mutableListOf<MoveToTodayUiTask>()
    tasks.forEach { task ->
        if (task.phaseId == currentId) {
            bucket.add(task)
        } else {
            // A fresh list is allocated instead of clearing the bucket, because the finished
            // subgroup keeps a reference to the old list.
            result += MoveToTodayPhaseSubGroup(currentTitle, bucket)
            currentId = task.phaseId
            currentTitle = task.phaseTitle
            bucket = mutableListOf(task)
        }
    }
    // Flushes the last run, which always holds at least the task that opened it.
    result += MoveToTodayPhaseSubGroup(currentTitle, bucket)
    return result
}

/** 横跨容器宽度的 0.5dp 分割线。 */
@Composable
private fun MoveToTodayDivider() {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(Color.Black.copy(alpha = 0.08f)),
    )
}

/**
 * Icon and title sit directly side by side, with no spacer between them.
 */
@Composable
private fun MoveToTodayPhaseHeader(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_plan_header),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Unspecified,
        )
        Text(
            text = title,
            color = Color.Black.copy(alpha = 0.54599994f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 16.sp,
        )
    }
}

/**
 * The whole row is the tap target for toggling, with no ripple. checked is worked out by the
 * caller from selectedTaskIds membership, so the row shows whatever the parent state says.
 */
@Composable
private fun MoveToTodayTaskRow(
    task: MoveToTodayUiTask,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    /** left column (title + meta) + 12dp gap + 16dp checkbox */
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onToggle,
                ),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) bounds the text column so a long title wraps instead of pushing
        // the checkbox off the row. SpaceBetween then keeps the checkbox at the trailing edge.
        Column(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = task.title,
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = pingFangScFontFamily,
                lineHeight = 16.sp,
            )
            MoveToTodayTaskMetaRow(
                estimatedTime = task.estimatedTime,
                reminderTimeLabel = task.reminderTimeLabel,
            )
        }
        Spacer(Modifier.size(12.dp))
        // Only the icon changes with checked. The row has no content description for the checkbox
        // state.
        Icon(
            painter =
                painterResource(
                    if (checked) R.drawable.ic_task_checkbox_completed else R.drawable.ic_task_checkbox_unchecked,
                ),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * The clock cell is optional, but a bell cell is always drawn.
 */
@Composable
private fun MoveToTodayTaskMetaRow(
    estimatedTime: String,
    reminderTimeLabel: String?,
) {
    /** time + reminder meta，有值时 alpha 0.45，未设提醒时 0.135。 */
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An empty estimatedTime hides the clock cell entirely, leaving only the bell cell.
        if (estimatedTime.isNotEmpty()) {
            MoveToTodayMetaCell(
                iconRes = R.drawable.ic_task_meta_clock,
                text = estimatedTime,
                alpha = 0.45f,
            )
        }
        if (reminderTimeLabel != null) {
            MoveToTodayMetaCell(
                iconRes = R.drawable.ic_task_meta_bell,
                text = reminderTimeLabel,
                alpha = 0.45f,
            )
        } else {
            // With no reminder, the bell still shows, with the reminder-off string at 0.135 alpha,
            // so the row keeps the same layout.
            MoveToTodayMetaCell(
                iconRes = R.drawable.ic_task_meta_bell,
                text = stringResource(R.string.task_plan_list_meta_reminder_off),
                alpha = 0.135f,
            )
        }
    }
}

@Composable
private fun MoveToTodayMetaCell(
    iconRes: Int,
    text: String,
    alpha: Float,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The icon tint and the text colour use the same alpha, so both fade together.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color.Black.copy(alpha = alpha),
        )
        Text(
            text = text,
            color = Color.Black.copy(alpha = alpha),
            fontSize = 10.sp,
            fontWeight = FontWeight.Normal,
            fontFamily = pingFangScFontFamily,
            lineHeight = 12.sp,
        )
    }
}

/**
 * Layout only. The decision to enable comes from the caller.
 */
@Composable
private fun MoveToTodayConfirmButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    /** h54 / radius40 / fill #111111（disabled 0.4 alpha） */
    val fillColor =
        if (enabled) {
            Color(0xFF111111)
        } else {
            Color(0xFF111111).copy(alpha = 0.4f)
        }
    // When enabled is false, clickable ignores taps, so onClick cannot fire while the fill shows
    // at 0.4 alpha.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(40.dp))
                .background(fillColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    enabled = enabled,
                    indication = null,
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.task_tip_move_to_today_dialog_confirm),
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
    }
}

/* ---------------- 预览 ---------------- */

internal fun previewMoveToTodaySampleGroups(): List<MoveToTodayUiGroup> {
    // Dates are relative to the current day, so the preview groups are always yesterday, two days
    // ago and three days ago.
    val base = LocalDate.now()
    return listOf(
        MoveToTodayUiGroup(
            effectiveDate = base.minusDays(1),
            tasks =
                listOf(
                    MoveToTodayUiTask(1L, "阅读30min余华的《活着》", "25min", "20:00"),
                    MoveToTodayUiTask(2L, "写一篇最近读的一本书感受", "25min", null, phaseId = "read", phaseTitle = "阅读提升计划"),
                    MoveToTodayUiTask(3L, "阅读《简·爱》原著", "25min", null, phaseId = "read", phaseTitle = "阅读提升计划"),
                    MoveToTodayUiTask(4L, "游泳半小时", "25min", "20:00"),
                ),
        ),
        MoveToTodayUiGroup(
            effectiveDate = base.minusDays(2),
            tasks = listOf(MoveToTodayUiTask(5L, "阅读30min余华的《活着》", "25min", "20:00")),
        ),
        MoveToTodayUiGroup(
            effectiveDate = base.minusDays(3),
            tasks = listOf(MoveToTodayUiTask(6L, "阅读30min余华的《活着》", "25min", "20:00")),
        ),
    )
}

/**
 * Tasks 1 and 4 are selected, so the confirm button renders enabled. Both sit outside the "read"
 * phase run.
 */
@Preview(name = "MoveToToday - default", showBackground = true, widthDp = 375, heightDp = 812)
@Composable
private fun PreviewMoveToTodayDialog() {
    NookclientTheme {
        MoveToTodayDialogContent(
            groups = previewMoveToTodaySampleGroups(),
            selectedTaskIds = setOf(1L, 4L),
            isSubmitting = false,
            onToggleTask = {},
            onConfirm = {},
            onDismiss = {},
        )
    }
}

/**
 * An empty selection shows the disabled confirm state and every checkbox unchecked.
 */
@Preview(name = "MoveToToday - no selection", showBackground = true, widthDp = 375, heightDp = 812)
@Composable
private fun PreviewMoveToTodayDialogNoSelection() {
    NookclientTheme {
        MoveToTodayDialogContent(
            groups = previewMoveToTodaySampleGroups(),
            selectedTaskIds = emptySet(),
            isSubmitting = false,
            onToggleTask = {},
            onConfirm = {},
            onDismiss = {},
        )
    }
}

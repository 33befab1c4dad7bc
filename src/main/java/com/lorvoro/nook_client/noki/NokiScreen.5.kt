package com.lorvoro.nook_client.noki

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.noki.chat.ChatItem
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.delay

/** Single list row: either a user bubble or an AI message with its task analysis and planning sections. */
@Composable
private fun ChatMessageRow(
    item: ChatItem,
    index: Int,
    userBubbleShape: RoundedCornerShape,
    aiBubbleShape: RoundedCornerShape,
    taskPlanningDays: List<TaskPlanningDayDetail>,
) {
    when (item) {
        is ChatItem.User -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .background(ColorPalette.nokiUserMessageBubbleBg, userBubbleShape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    Text(
                        text = item.text,
                        color = ColorPalette.textPrimary,
                        fontSize = 15.sp,
                        lineHeight = 22.sp,
                    )
                }
            }
        }
        is ChatItem.Ai -> {
            // State is keyed to the row index, so it survives recomposition but resets if the same
            // message lands at a different index.
            var analysisExpanded by remember(index) { mutableStateOf(true) }
            // Day numbers are used as set members, and day 1 starts selected.
            var selectedDays by remember(index) { mutableStateOf(setOf(1)) }
            var planningInProgress by remember(index) { mutableStateOf(false) }
            var planningPhaseTriggered by remember(index) { mutableStateOf(false) }
            // Once streaming ends, show the planning-in-progress state for two seconds, only the first time.
            LaunchedEffect(index, item.isStreaming) {
                // The flag keeps the two-second pause to the first time streaming ends. A later
                // restart of this effect for the same index skips the block.
                if (!item.isStreaming && !planningPhaseTriggered) {
                    planningPhaseTriggered = true
                    planningInProgress = true
                    delay(2000L)
                    planningInProgress = false
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                TaskAnalysisCard(
                    aiMessageText = item.text,
                    summaryLineCount = 10,
                    isExpanded = analysisExpanded,
                    onToggle = { analysisExpanded = !analysisExpanded },
                )
                // The title row appears only once the AI text has finished streaming.
                if (!item.isStreaming) {
                    TaskPlanningOrTitleRow(
                        isPlanningInProgress = planningInProgress,
                        titleText = stringResource(R.string.noki_task_planning_title),
                    )
                }
                // The card and buttons need streaming to be done and the two-second planning pause
                // to be over.
                if (!item.isStreaming && !planningInProgress) {
                    TaskPlanningCard(
                        taskPlanningDays = taskPlanningDays,
                        selectedDayIndices = selectedDays,
                        onToggleDay = { dayNum ->
                            selectedDays = if (selectedDays.contains(dayNum)) {
                                // Sets are replaced, not mutated, because assigning a new set is
                                // what makes the state change trigger recomposition.
                                selectedDays - dayNum
                            } else {
                                selectedDays + dayNum
                            }
                        },
                        modifier = Modifier.padding(top = 12.dp),
                    )
                    TaskPlanningActionButtons(
                        onRandomPlan = { },
                        onRegenerate = { },
                        modifier = Modifier.padding(top = 20.dp),
                    )
                }
            }
        }
    }
}

package com.lorvoro.nook_client.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.HomeTab
import com.lorvoro.nook_client.page.home.HomeUiState
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskReminderNotifGate
import com.lorvoro.nook_client.baselib.voice.VoiceInputState
import com.lorvoro.nook_client.ui.theme.ColorPalette
import java.time.LocalDate

private fun isMenuExpanded(expanded: MutableState<Boolean>) = expanded.value

private fun setMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) { expanded.value = value }

private fun selectedIntValue(state: MutableIntState): Int = state.intValue

fun homeUiState(state: State<HomeUiState>): HomeUiState = state.value

fun setTextFieldValue(
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    state.value = value
}

fun setDatePreset(
    state: MutableState<TaskQuickCreateDatePreset>,
    preset: TaskQuickCreateDatePreset,
) {
    state.value = preset
}

fun setLocalDate(
    state: MutableState<LocalDate>,
    date: LocalDate,
) {
    state.value = date
}

fun setBottomBarSlot(
    state: MutableState<TaskQuickCreateBottomBarSlot>,
    slot: TaskQuickCreateBottomBarSlot,
) {
    state.value = slot
}

fun setDurationPreset(
    state: MutableState<TaskQuickCreateDurationPreset>,
    preset: TaskQuickCreateDurationPreset,
) {
    state.value = preset
}

fun setQuickCreateTitle(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setReminderPreset(
    state: MutableState<TaskQuickCreateReminderPreset>,
    preset: TaskQuickCreateReminderPreset,
) {
    state.value = preset
}

fun setQuickCreateNote(
    state: MutableState<String>,
    value: String,
) {
    state.value = value
}

fun setSelectedMillis(
    state: MutableState<Long?>,
    value: Long?,
) {
    state.value = value
}

fun setReminderNotifGate(
    state: MutableState<TaskReminderNotifGate>,
    value: TaskReminderNotifGate,
) {
    state.value = value
}

fun setReminderPendingAction(
    state: MutableState<QuickCreateReminderPendingAction>,
    value: QuickCreateReminderPendingAction,
) {
    state.value = value
}

fun readQuickCreateTitle(state: State<String>): String = state.value

fun readVoiceInputState(state: State<VoiceInputState>): VoiceInputState = state.value

/** 点击当前已选项时切换菜单展开状态，否则切换到所点击的标签。 */
private fun onTabTapped(
    requestedTab: HomeTab,
    isSelected: Boolean,
    chooseTab: (HomeTab) -> Unit,
    menuExpanded: MutableState<Boolean>,
) {
    // A tap on the current tab never calls chooseTab; it only toggles the menu.
    if (isSelected) {
        setMenuExpanded(menuExpanded, !isMenuExpanded(menuExpanded))
    } else {
        chooseTab(requestedTab)
    }
}

private fun setDraftText(
    state: MutableState<String>,
    value: String,
) { state.value = value }

private fun setSelectedIntValue(
    state: MutableIntState,
    value: Int,
) {
    state.intValue = value
}

private fun readFloat(state: State<Float>): Float = state.value

@Composable
private fun homeTopBarMenuItems(s: Float, onClearClipboard: () -> Unit, onReport: () -> Unit,
                                menuExpanded: MutableState<Boolean>) {
    // Every size scales linearly with s; at s = 1 the menu is 149 by 121 dp with a 27 dp corner
    // radius, and at s = 2 every size doubles.
    val cornerRadius = (27 * s).dp
    val shadowElevation = (11 * s).dp
    Box(
        modifier = Modifier
            .width((149 * s).dp)
            .height((121 * s).dp)
            .shadow(
                elevation = shadowElevation,
                shape = RoundedCornerShape(cornerRadius),
                ambientColor = ColorPalette.black_alpha12,
                spotColor = ColorPalette.black_alpha12,
            )
            .clip(RoundedCornerShape(cornerRadius))
            .background(Color(0xFFF5F5F5)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding((13 * s).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val clearClipboard = stringResource(R.string.nook_menu_clear_context)
            val menuTextSize = (15 * s).sp
            // Each item keeps its own remembered interaction source, so press state is not shared
            // between items and survives recomposition.
            val labelInteractionSource = remember { MutableInteractionSource() }
            // The menu is collapsed before the callback runs, so anything the callback opens
            // already sees the menu closed. The lambda is rebuilt only when onClearClipboard
            // changes.
            val onClear = remember(onClearClipboard) {
                {
                    setMenuExpanded(menuExpanded, false)
                    onClearClipboard()
                }
            }
            Text(
                text = clearClipboard,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .clickable(
                        interactionSource = labelInteractionSource,
                        indication = null,
                        onClick = onClear,
                    )
                    .wrapContentHeight(Alignment.CenterVertically),
                color = ColorPalette.textPrimary,
                fontSize = menuTextSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            val feedback = stringResource(R.string.nook_menu_report)
            val feedbackInteractionSource = remember { MutableInteractionSource() }
            // This follows the same order as the clear item: collapse the menu first, then call
            // onReport. The lambda is rebuilt only when onReport changes.
            val onFeedback = remember(onReport) {
                {
                    setMenuExpanded(menuExpanded, false)
                    onReport()
                }
            }
            Text(
                text = feedback,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .clickable(
                        interactionSource = feedbackInteractionSource,
                        indication = null,
                        onClick = onFeedback,
                    )
                    .wrapContentHeight(Alignment.CenterVertically),
                color = ColorPalette.textPrimary,
                fontSize = menuTextSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

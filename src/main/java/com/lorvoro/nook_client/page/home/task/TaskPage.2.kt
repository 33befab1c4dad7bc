package com.lorvoro.nook_client.page.home.task

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.page.home.components.TaskCompletionSheetContent
import com.lorvoro.nook_client.ui.theme.ColorPalette

// Completion overlay: a dimmed backdrop that dismisses on tap, with a bottom sheet
// whose actions open the task detail page.
@Composable
private fun TaskPageContent(
    model: TaskViewModel,
    requestedTaskId: Long?,
    context: Context,
    uiState: State<TaskUiState>,
) {
    TaskDialogDisableWindowDim()

    // Given with indication = null so tapping the full-screen backdrop shows no ripple.
    val overlayInteraction = remember { MutableInteractionSource() }
    // Keyed on model so recomposition reuses one callback instead of creating a new click handler
    // each time.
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
        // Kept separate from the backdrop's source so presses on the sheet are tracked apart from
        // it.
        val sheetInteraction = remember { MutableInteractionSource() }
        // Consumes taps on the sheet so they don't reach the dismissing backdrop.
        val swallowSheetTap = remember { {} }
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
            // Only the content is inset by the navigation-bar height, so the white sheet
            // background still reaches the screen edge behind the system bar.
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
                TaskCompletionSheetContent(
                    durationText = taskUiState(uiState).completionDuration,
                    onWriteReflection = remember(model, requestedTaskId, context) {
                        {
                            // The sheet is dismissed before any navigation, and clearDuration
                            // drops the stored duration, so the detail page opens with no
                            // completion dialog left behind.
                            model.dismissCompletionDialog(clearDuration = true)
                            // With no requested task id the sheet still closes, but nothing is
                            // opened.
                            requestedTaskId?.let { id ->
                                ARouter.getInstance().build("/app/task_detail")
                                    .withString("taskId", id.toString())
                                    .withBoolean("openWriteFeeling", true)
                                    .navigation(context)
                            }
                        }
                    },
                    onBackHome = remember(model, requestedTaskId, context) {
                        {
                            // Same route as the reflection action but without openWriteFeeling, so
                            // the detail page opens in its normal state.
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

private fun setTaskId(state: MutableState<Long?>, value: Long?) { state.value = value }

private fun setReminderGate(state: MutableState<TaskReminderNotifGate?>, value: TaskReminderNotifGate?) {
    state.value = value
}

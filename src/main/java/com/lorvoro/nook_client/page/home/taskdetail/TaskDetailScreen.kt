/*
 * Builds the task detail page by merging two sources for the displayed values: the server detail
 * when it has a non-blank value, otherwise the route's OnlineTaskItem. A numeric status code picks
 * the status text, which sections appear and which bottom actions are offered. All sheets and
 * dialogs are stateless: the caller owns each visibility flag and receives every action through
 * the callbacks, so closing anything means the caller clearing its flag. The private helpers give
 * the page a shared look: the top bar, white section cards, body text, pill buttons and a dimmed
 * bottom-sheet dialog.
 */
package com.lorvoro.nook_client.page.home.taskdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.page.home.components.AbandonTaskSheetContent
import com.lorvoro.nook_client.page.home.components.TaskCompletionSheetContent
import com.lorvoro.nook_client.page.home.components.WriteFeelingSheetContent
import com.lorvoro.nook_client.page.home.task.TaskRewardTagUi
import com.lorvoro.nook_client.page.home.task.items.RewardEnergyContent
import com.lorvoro.nook_client.page.online.OnlineTaskItem
import com.lorvoro.nook_client.page.online.data.model.UserTaskPersonalDetail
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.pingFangScFontFamily

/**
 * Task detail page: title, status, rewards, overview and real benefits, the optional breakdown /
 * precautions / resource sections, the user's feeling, and the complete / abandon actions. The
 * server detail wins over the route snapshot [fallbackTask] field by field.
 *
 * Sheets and dialogs are driven by the flags passed in: write feeling, completion result, abandon
 * (with reasons) and "favorited".
 */
@Composable
fun TaskDetailScreen(
    detail: UserTaskPersonalDetail?,
    rewardTags: List<TaskRewardTagUi>,
    fallbackTask: OnlineTaskItem,
    isFavorited: Boolean,
    showMoreText: Boolean,
    onBack: () -> Unit,
    onToggleFavorite: () -> Unit,
    onAbandon: () -> Unit,
    onComplete: () -> Unit,
    onOpenHome: () -> Unit,
    onAgentViewed: (Boolean) -> Unit,
    onShowWriteFeeling: () -> Unit,
    showWriteFeelingDialog: Boolean,
    writeFeelingComment: String,
    writeFeelingImages: List<FeelingImageItem>,
    writeFeelingSubmitting: Boolean,
    onWriteFeelingCommentChange: (String) -> Unit,
    onOpenImagePicker: () -> Unit,
    onRemoveFeelingImage: (String) -> Unit,
    onSubmitWriteFeeling: () -> Unit,
    onCancelWriteFeeling: () -> Unit,
    canSubmitWriteFeeling: Boolean,
    imagePickerSheetKey: Int,
    showCompletionSuccessDialog: Boolean,
    completionDuration: String?,
    onDismissCompletionSuccess: () -> Unit,
    onWriteFeelingFromCompletion: () -> Unit,
    showAbandonDialog: Boolean,
    isAbandonSubmitting: Boolean,
    onCloseAbandonDialog: () -> Unit,
    onConfirmAbandon: () -> Unit,
    onConfirmAbandonReason: (String) -> Unit,
    showFavoriteSuccessDialog: Boolean,
    onDismissFavoriteSuccessDialog: () -> Unit,
    onOpenFavoritesCenter: () -> Unit,
) {
    // Fallback order for the title: non-blank detail title, then non-blank route title, then the
    // route description as is. With a null detail and a blank route title, the description becomes
    // the heading.
    val title = detail?.taskTitle?.takeIf { it.isNotBlank() }
        ?: fallbackTask.taskTitle?.takeIf { it.isNotBlank() }
        ?: fallbackTask.taskDesc
    val description = detail?.taskDesc?.takeIf { it.isNotBlank() } ?: fallbackTask.taskDesc
    // The route status is used whenever the detail is missing or carries no status, so a freshly
    // opened page shows the snapshot state until the detail arrives.
    val status = detail?.taskStatus ?: fallbackTask.status
    // orEmpty guarantees a non-null string, so the later isNotBlank checks need no null handling.
    val estimated = detail?.estimatedDuration?.takeIf { it.isNotBlank() } ?: fallbackTask.estimatedTime.orEmpty()
    val benefits = detail?.taskBenefits?.takeIf { it.isNotBlank() } ?: fallbackTask.realBenefits.orEmpty()
    // Status codes: 1 completed (reward unclaimed), 2 completed (reward claimed), 4 abandoned, anything else open.
    val isDone = status == 1 || status == 2
    val isAbandoned = status == 4
    // Any code other than 1, 2 or 4 falls into the not-started text, so unknown codes read as open
    // tasks.
    val statusText = when (status) {
        1 -> stringResource(R.string.task_detail_status_completed_unclaimed)
        2 -> stringResource(R.string.task_detail_status_completed_claimed)
        4 -> stringResource(R.string.task_detail_status_rejected)
        else -> stringResource(R.string.task_detail_status_not_started)
    }
    // The comment images arrive as one comma-separated string: "a.jpg, ,b.jpg" becomes ["a.jpg",
    // "b.jpg"]. A missing detail gives "", which splits to [""] and is filtered to an empty list.
    val commentImages = detail?.taskCommentImg.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }

    // The Box stacks the page column first and the sheets and dialogs after it, so the overlays
    // draw on top of the content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            TaskDetailTopBar(isFavorited = isFavorited, onBack = onBack, onToggleFavorite = onToggleFavorite)
            // Weight 1 gives the scrolling area all height between the top bar and the bottom
            // action row, which keeps the actions pinned while the sections scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Together with the 16 dp arrangement spacing, this puts 20 dp between the top of
                // the scroll area and the title.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = title,
                    color = ColorPalette.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = pingFangScFontFamily,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = statusText,
                        color = if (isDone) ColorPalette.theme else ColorPalette.textBody595959,
                        fontSize = 13.sp,
                        fontFamily = pingFangScFontFamily,
                    )
                    // showMoreText only adds a small spinner beside the status text; it changes no
                    // other content.
                    if (showMoreText) {
                        Spacer(modifier = Modifier.width(8.dp))
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                    }
                }
                // The reward card is omitted entirely when there are no tags; FlowRow wraps tags
                // onto new lines when they exceed the card width.
                if (rewardTags.isNotEmpty()) {
                    TaskDetailCard(title = stringResource(R.string.task_detail_dialog_reward_label)) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            rewardTags.forEach { tag -> RewardEnergyContent(text = tag.label, type = tag.type) }
                        }
                    }
                }
                // The overview card is always drawn, so with a blank description and no estimate
                // it shows only its heading.
                TaskDetailCard(title = stringResource(R.string.task_detail_section_overview)) {
                    if (description.isNotBlank()) BodyText(description)
                    if (estimated.isNotBlank()) {
                        // The estimate is appended after a full-width colon, matching the Chinese
                        // strings around it.
                        BodyText(stringResource(R.string.task_detail_dialog_time_label) + "：" + estimated)
                    }
                }
                TaskDetailCard(title = stringResource(R.string.task_detail_section_real_benefits)) {
                    BodyText(benefits.ifBlank { stringResource(R.string.task_detail_placeholder_real_benefits) })
                }
                // Breakdown and precautions come only from the server detail and have no route
                // fallback, so they are absent until the detail loads.
                detail?.taskBreakdown?.takeIf { it.isNotBlank() }?.let {
                    TaskDetailCard(title = stringResource(R.string.task_detail_tab_breakdown)) { BodyText(it) }
                }
                detail?.precautions?.takeIf { it.isNotBlank() }?.let {
                    TaskDetailCard(title = stringResource(R.string.task_detail_tab_precautions)) { BodyText(it) }
                }
                val resourceTitle = detail?.resourceTitle?.takeIf { it.isNotBlank() }
                val resourceUrl = detail?.resourceUrl?.takeIf { it.isNotBlank() }
                // Only a title or URL makes the resource card appear; a picture alone is not
                // enough. The URL is shown as plain body text and is not clickable.
                if (resourceTitle != null || resourceUrl != null) {
                    TaskDetailCard(title = stringResource(R.string.task_detail_tab_resource)) {
                        detail?.resourcePic?.takeIf { it.isNotBlank() }?.let { pic ->
                            AsyncImage(
                                model = pic,
                                contentDescription = resourceTitle,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(140.dp)
                                    .clip(RoundedCornerShape(12.dp)),
                            )
                        }
                        resourceTitle?.let { BodyText(it) }
                        resourceUrl?.let { BodyText(it) }
                    }
                }
                // The feeling card exists only for completed tasks. Its write button appears only
                // when neither a comment nor any image has been recorded.
                if (isDone) {
                    TaskDetailCard(title = stringResource(R.string.task_detail_section_my_feeling)) {
                        val comment = detail?.taskComment?.takeIf { it.isNotBlank() }
                        if (comment != null) BodyText(comment)
                        if (commentImages.isNotEmpty()) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                commentImages.forEach { url ->
                                    AsyncImage(
                                        model = url,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(72.dp)
                                            .clip(RoundedCornerShape(8.dp)),
                                    )
                                }
                            }
                        }
                        if (comment == null && commentImages.isEmpty()) {
                            ActionButton(
                                text = stringResource(R.string.task_detail_feeling_btn_write),
                                filled = false,
                                onClick = onShowWriteFeeling,
                            )
                        }
                    }
                }
                // Help from Nook opens the chat tab; it also counts as having seen the agent advice.
                ActionButton(
                    text = stringResource(R.string.task_detail_dialog_help_button),
                    filled = false,
                    onClick = {
                        onAgentViewed(true)
                        onOpenHome()
                    },
                )
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Bottom actions: an open task can be abandoned or completed; a done task offers the
            // feeling record; an abandoned task has no action.
            if (!isAbandoned) {
                // The navigation-bar inset is added below the 12 dp vertical padding, so the
                // buttons stay clear of gesture or button bars when the page draws edge to edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Done and open states are exclusive here because abandoned tasks never reach
                    // this row; each button takes an equal share through weight 1.
                    if (isDone) {
                        ActionButton(
                            text = stringResource(R.string.task_detail_button_record_feeling),
                            filled = true,
                            onClick = onShowWriteFeeling,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        ActionButton(
                            text = stringResource(R.string.task_detail_button_cannot),
                            filled = false,
                            onClick = onAbandon,
                            modifier = Modifier.weight(1f),
                        )
                        ActionButton(
                            text = stringResource(R.string.task_detail_button_complete),
                            filled = true,
                            onClick = onComplete,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }

        if (showWriteFeelingDialog) {
            // The sheet state is remembered inside the flag check, so a fresh, fully expanded
            // state is created each time the sheet opens; skipPartiallyExpanded prevents the
            // half-open stop.
            val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = onCancelWriteFeeling,
                sheetState = sheetState,
                containerColor = Color.White,
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            ) {
                WriteFeelingSheetContent(
                    comment = writeFeelingComment,
                    onCommentChange = onWriteFeelingCommentChange,
                    images = writeFeelingImages,
                    onRemoveImage = onRemoveFeelingImage,
                    onPickImageClick = onOpenImagePicker,
                    onSubmit = onSubmitWriteFeeling,
                    onDismiss = onCancelWriteFeeling,
                    canSubmit = canSubmitWriteFeeling,
                    submitting = writeFeelingSubmitting,
                    // Each closed image picker bumps the key, which returns focus to the input.
                    focusTrigger = imagePickerSheetKey,
                )
            }
        }

        // Both dismissal paths, the dim tap and the "view tasks" button, call the same callback; a
        // null duration is passed on as an empty string.
        if (showCompletionSuccessDialog) {
            BottomSheetDialog(onDismiss = onDismissCompletionSuccess) {
                TaskCompletionSheetContent(
                    duration = completionDuration.orEmpty(),
                    onWriteFeelingClick = onWriteFeelingFromCompletion,
                    onViewTasksClick = onDismissCompletionSuccess,
                )
            }
        }

        if (showAbandonDialog) {
            // The sheet content chooses between a direct abandon and an abandon with a reason
            // string; the submitting flag is only passed through for it to display.
            BottomSheetDialog(onDismiss = onCloseAbandonDialog) {
                AbandonTaskSheetContent(
                    onBack = onCloseAbandonDialog,
                    onDirectAbandon = onConfirmAbandon,
                    onAbandonWithReason = onConfirmAbandonReason,
                    abandoning = isAbandonSubmitting,
                )
            }
        }

        // The dialog is always composed and driven by its visible flag rather than being added or
        // removed. The success string serves as both title and body.
        TitleContentDialog(
            visible = showFavoriteSuccessDialog,
            onDismissRequest = onDismissFavoriteSuccessDialog,
            title = stringResource(R.string.chatbot_favorite_success),
            confirmText = stringResource(R.string.my_favorites),
            dismissText = stringResource(R.string.common_dialog_cancel),
            onConfirm = onOpenFavoritesCenter,
            onDismissClick = onDismissFavoriteSuccessDialog,
        ) {
            TitleContentDialogBodyText(stringResource(R.string.chatbot_favorite_success))
        }
    }
}

@Composable
private fun TaskDetailTopBar(isFavorited: Boolean, onBack: () -> Unit, onToggleFavorite: () -> Unit) {
    // Status-bar padding comes first, so the 16 dp and 8 dp spacing starts below the system bar.
    // The back button, the centred title and the trailing favorite icon overlap freely inside the
    // Box.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(WindowInsets.statusBars.asPaddingValues())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        NookCircleBackButton(onBack)
        Text(
            text = stringResource(R.string.task_detail_title),
            modifier = Modifier.align(Alignment.Center),
            color = ColorPalette.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
        )
        // Only the drawable reflects the favorite state; the tap just reports a toggle, and the
        // caller flips isFavorited.
        Icon(
            painter = painterResource(if (isFavorited) R.drawable.icon_task_collected else R.drawable.icon_task_un_collect),
            contentDescription = stringResource(R.string.task_detail_favorite),
            tint = Color.Unspecified,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .size(24.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onToggleFavorite,
                ),
        )
    }
}

@Composable
private fun TaskDetailCard(title: String, content: @Composable () -> Unit) {
    // Clipping before the background rounds the white fill; the 16 dp padding comes last, so it
    // sits inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            color = ColorPalette.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = pingFangScFontFamily,
        )
        content()
    }
}

@Composable
private fun BodyText(text: String) {
    Text(
        text = text,
        color = ColorPalette.textBody595959,
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontFamily = pingFangScFontFamily,
    )
}

@Composable
private fun ActionButton(text: String, filled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(24.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(if (filled) ColorPalette.theme else Color.White, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (filled) Color.White else ColorPalette.theme,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = pingFangScFontFamily,
        )
    }
}

/** Full-screen dim with the content as a white bottom sheet; tapping the dim dismisses. */
@Composable
private fun BottomSheetDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // usePlatformDefaultWidth false lets the dialog span the full screen width, and
    // decorFitsSystemWindows false lets the dim reach behind the system bars. That is why the
    // sheet adds the navigation-bar inset itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ColorPalette.black_alpha45)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The empty clickable on the sheet consumes taps, so touches on the white area do not
            // fall through to the dim layer's dismiss handler.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {}
                    .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()),
            ) {
                content()
            }
        }
    }
}

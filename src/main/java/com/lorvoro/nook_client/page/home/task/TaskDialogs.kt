/*
 * Provides three Compose pieces for the home task screen: a helper that turns off a dialog
 * window's own dimming, a centered reward popup, and a bottom-sheet style task detail view. Both
 * popups draw their own translucent full-screen backdrop and report every user action through
 * callbacks, so the caller decides when to show or hide them. Every clickable element passes
 * indication = null with a remembered interaction source, so taps produce no ripple. When called
 * from inside a dialog's content, TaskDialogDisableWindowDim clears the window's dim, leaving the
 * drawn backdrop as the only darkening.
 */
package com.lorvoro.nook_client.page.home.task

import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Finds the dialog window hosting this composition and removes its dim while this composable stays
 * in composition, restoring the earlier state when it leaves. When there is no dialog window,
 * nothing is changed.
 */
@Composable
fun TaskDialogDisableWindowDim() {
    // The safe cast gives null whenever the view's parent is not a DialogWindowProvider, for
    // example when this runs outside a dialog.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
    // Keyed on the window, so if a different window appears, onDispose restores the old one before
    // the new one is changed.
    DisposableEffect(dialogWindow) {
        // A DisposableEffect must still return an onDispose block, so the null case registers an
        // empty one.
        if (dialogWindow == null) return@DisposableEffect onDispose { }
        // Both original values are read before any change; reading them afterwards would capture
        // the cleared state and turn the restore into a no-op.
        val originalDim = dialogWindow.attributes.dimAmount
        val originalFlagDim = (dialogWindow.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
        dialogWindow.setDimAmount(0f)
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The flag is added back only if it was set to begin with, so a window that never dimmed
        // is not made to dim on the way out.
        onDispose {
            if (originalFlagDim) {
                dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            dialogWindow.setDimAmount(originalDim)
        }
    }
}

/**
 * Full-screen reward popup: a dimmed backdrop with confetti at the top, and a centered card
 * holding the title and a confirm button, with a close icon below the card. Taps on the backdrop
 * itself trigger no callback; only the button and the icon report back, through onConfirm and
 * onClose.
 */
@Composable
fun RewardDialog(
    title: String,
    buttonText: String,
    onConfirm: () -> Unit,
    onClose: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.black_alpha50),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first, so the centered column placed after it sits on top. FillWidth scales the
        // art to the screen width while keeping its proportions, so its height follows the screen
        // width.
        Image(
            painter = painterResource(R.drawable.bg_reward_celebration_confetti),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            contentScale = ContentScale.FillWidth
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The card is 80% of the available width, and its height comes from the fixed
            // width-to-height ratio. On a 400 dp wide screen it is 320 dp wide and about 377 dp
            // tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .aspectRatio(0.84881604f),
                contentAlignment = Alignment.TopStart
            ) {
                // Fit keeps the whole card art visible inside the box. The title and button below
                // are drawn after it, so they overlay the art.
                Image(
                    painter = painterResource(R.drawable.card_reward_claim_popup),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

                // The title is anchored to the card's top with 36 dp clearance and 24 dp side
                // insets, so long titles wrap within the card width.
                Column(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 24.dp, top = 36.dp, end = 24.dp, bottom = 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = title,
                        color = ColorPalette.textPrimary,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp
                    )
                }

                val buttonInteractionSource = remember { MutableInteractionSource() }
                // A fixed 190 by 44 dp pill anchored 32 dp above the card's bottom edge. The 22 dp
                // corner radius is half the height, which gives fully round ends. Clip comes
                // before background so the fill takes the rounded shape.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 24.dp, end = 24.dp, bottom = 32.dp)
                        .width(190.dp)
                        .height(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(ColorPalette.neutralNearBlack)
                        .clickable(
                            interactionSource = buttonInteractionSource,
                            indication = null,
                            onClick = onConfirm
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = buttonText,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp
                    )
                }
            }

            // Places the close icon 16 dp below the card, outside it, so it stays clear of the
            // confirm button.
            Spacer(modifier = Modifier.height(16.dp))

            val closeInteractionSource = remember { MutableInteractionSource() }
            Image(
                painter = painterResource(R.drawable.icon_close_circle),
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .clickable(
                        interactionSource = closeInteractionSource,
                        indication = null,
                        onClick = onClose
                    ),
                contentScale = ContentScale.Fit
            )
        }
    }
}

/**
 * Bottom sheet showing one task's details, with help, OK and abandon actions. Tapping the backdrop
 * or the close icon calls onDismiss. The sheet consumes its own taps, so taps inside it never
 * reach the backdrop's handler.
 */
@Composable
fun TaskDetailDialog(
    task: PlanTaskItem,
    onDismiss: () -> Unit,
    onAbandonClick: () -> Unit,
    onHelpClick: () -> Unit,
    onOkClick: () -> Unit
) {
    // Remembered so the scroll position survives recomposition while the sheet stays shown.
    val scrollState = rememberScrollState()

    val taskDialogInteractionSource = remember { MutableInteractionSource() }

    // The backdrop fills the screen and aligns the sheet to the bottom; its click handler receives
    // every tap that lands outside the sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.black_alpha45)
            .clickable(
                interactionSource = taskDialogInteractionSource,
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.BottomCenter
    ) {
        val sheetInteractionSource = remember { MutableInteractionSource() }
        // Modifier order matters here. The clickable comes before padding, so it also covers the
        // padded edges. verticalScroll comes after the padding and navigation-bar insets, so the
        // content scrolls inside those margins while the clipped, rounded container itself stays
        // in place.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Color.White)
                // Swallows clicks so they don't reach the dismissing backdrop
                .clickable(
                    interactionSource = sheetInteractionSource,
                    indication = null,
                    onClick = {}
                )
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp)
                .navigationBarsPadding()
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val closeInteractionSource = remember { MutableInteractionSource() }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(R.drawable.icon_close_circle),
                    contentDescription = null,
                    modifier = Modifier
                        .size(28.dp)
                        .clickable(
                            interactionSource = closeInteractionSource,
                            indication = null,
                            onClick = onDismiss
                        ),
                    contentScale = ContentScale.Fit
                )
            }
            // Falls back to title when taskTitle is empty or whitespace only, since ifBlank treats
            // both as blank.
            Text(
                text = task.taskTitle.ifBlank { task.title },
                modifier = Modifier.fillMaxWidth(),
                color = ColorPalette.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))
            // Maps the raw status code to a label. Codes 1, 2 and 4 have their own strings; every
            // other value, including 0, 3 or a negative code, is shown as not started.
            val statusRes = when (task.statusRaw) {
                1 -> R.string.task_detail_status_completed_unclaimed
                2 -> R.string.task_detail_status_completed_claimed
                4 -> R.string.task_detail_status_rejected
                else -> R.string.task_detail_status_not_started
            }
            Text(
                text = stringResource(statusRes),
                color = Color(0xFF737373),
                fontSize = 13.sp
            )
            // When estimatedTime is blank, the whole time block is left out, spacer included, so
            // no empty gap remains. The label and value share one Text, separated by a newline.
            if (task.estimatedTime.isNotBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = stringResource(R.string.task_detail_dialog_time_label) + "\n" + task.estimatedTime,
                    color = ColorPalette.textPrimary,
                    fontSize = 14.sp
                )
            }
            // The reward follows the same rule: its header, spacers and value appear only when
            // rewardText has non-blank content.
            if (task.rewardText.isNotBlank()) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = stringResource(R.string.task_detail_dialog_reward_label),
                    color = ColorPalette.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = task.rewardText,
                    color = Color(0xFF525252),
                    fontSize = 14.sp
                )
            }
            // Unlike the time and reward blocks, the benefit section is always shown.
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.task_detail_dialog_benefit_title),
                color = ColorPalette.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(6.dp))
            // A two-step fallback: taskBenefits first, then taskDesc, then a dash. For example, if
            // taskBenefits is " " and taskDesc is "", both count as blank, so the text shows "-".
            Text(
                text = task.taskBenefits.ifBlank { task.taskDesc }.ifBlank { "-" },
                color = Color(0xFF525252),
                fontSize = 14.sp,
                lineHeight = 20.sp
            )
            Spacer(modifier = Modifier.height(24.dp))

            val helpInteractionSource = remember { MutableInteractionSource() }
            // Primary action: a full-width dark pill whose 24 dp corner radius is half its 48 dp
            // height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(ColorPalette.neutralNearBlack)
                    .clickable(
                        interactionSource = helpInteractionSource,
                        indication = null,
                        onClick = onHelpClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.task_detail_dialog_help_button),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            val okInteractionSource = remember { MutableInteractionSource() }
            // Secondary action with the same shape on a light gray fill. It only calls onOkClick;
            // any dismissal is left to the caller.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color(0xFFE5E5E5))
                    .clickable(
                        interactionSource = okInteractionSource,
                        indication = null,
                        onClick = onOkClick
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(R.string.task_action_figma5489_ok_done),
                    color = ColorPalette.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(modifier = Modifier.height(14.dp))

            val abandonInteractionSource = remember { MutableInteractionSource() }
            // fillMaxWidth makes the whole row tappable rather than just the text glyphs, and
            // TextAlign.Center keeps the label centered within that width.
            Text(
                text = stringResource(R.string.task_detail_dialog_abandon),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(
                        interactionSource = abandonInteractionSource,
                        indication = null,
                        onClick = onAbandonClick
                    ),
                color = Color(0xFFFA3131),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

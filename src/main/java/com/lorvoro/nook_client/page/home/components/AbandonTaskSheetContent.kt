/*
 * Renders the body of a sheet for abandoning a task: a back button, a two-line title, a link to
 * abandon without a reason, and a two-by-two grid of reason pills. A tapped pill is highlighted at
 * once and queued in pendingSubmitReason. A LaunchedEffect waits 120 ms and then passes the queued
 * reason to onAbandonWithReason. While abandoning is true, the link and pills are disabled and a
 * queued reason is held back. Both state holders use rememberSaveable, so the selection and any
 * queued reason survive recreation.
 */
package com.lorvoro.nook_client.page.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

import kotlinx.coroutines.delay

/**
 * The selected pill uses a near-black background with white text. Unselected pills use a light
 * neutral background with primary text.
 */
private val ABANDON_TITLE_COLOR = ColorPalette.textPrimary
private val ABANDON_LINK_COLOR = ColorPalette.planSubtitle
private val ABANDON_BTN_SELECTED_BG = ColorPalette.surfaceNearBlack101010
private val ABANDON_BTN_UNSELECTED_BG = ColorPalette.surfaceNeutralF3F3F3
private val ABANDON_BTN_UNSELECTED_TEXT = ColorPalette.textPrimary
private val ABANDON_BTN_SELECTED_TEXT = Color.White

/**
 * This elevation is applied only to the selected pill's shadow.
 */
private val AbandonReasonSelectedShadowElevation = 4.dp

@Composable
fun AbandonTaskSheetContent(
    onBack: () -> Unit,
    onDirectAbandon: () -> Unit,
    onAbandonWithReason: (String) -> Unit,
    abandoning: Boolean = false
) {
    /** 选中的理由仅用于选中态展示，不影响提交 */
    val selectedReason = rememberSaveable { mutableStateOf<String?>(null) }
    /** 点击理由后延迟提交 */
    val pendingSubmitReason = rememberSaveable { mutableStateOf<String?>(null) }

    // The effect is keyed on both values. A new tap, or abandoning changing, cancels any running
    // delay and starts over.
    LaunchedEffect(pendingSubmitReason.value, abandoning) {
        val reason = pendingSubmitReason.value ?: return@LaunchedEffect
        // The reason stays queued while abandoning is true. When abandoning returns to false, the
        // effect relaunches and sends it after the delay.
        if (abandoning) return@LaunchedEffect
        // The pause lets the selected styling draw before the callback runs.
        delay(120L)
        if (pendingSubmitReason.value == reason && !abandoning) {
            // The queue is cleared before the callback. The relaunch then sees null and returns,
            // so each queued reason is sent once; tapping the same pill again while it is queued
            // changes no state and adds nothing.
            pendingSubmitReason.value = null
            onAbandonWithReason(reason)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        // A fixed 40 dp header row that holds only the back button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            NookCircleBackButton(onClick = onBack)
        }

        // The two title strings are joined with a newline and centered. The 30 sp line height
        // spaces the two lines apart.
        Text(
            text = stringResource(R.string.task_abandon_title_line1) +
                "\n" +
                stringResource(R.string.task_abandon_title_line2),
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                color = ABANDON_TITLE_COLOR,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 30.sp
            )
        )

        Spacer(modifier = Modifier.height(16.dp))

        // The link uses its own interaction source with no indication, so tapping it shows no
        // ripple. Like the pills, it is disabled while abandoning.
        val licInteraction = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentWidth(Alignment.CenterHorizontally)
                .clickable(
                    interactionSource = licInteraction,
                    indication = null,
                    enabled = !abandoning,
                    onClick = onDirectAbandon
                )
        ) {
            // A literal "-" is appended after the localized link text.
            Text(
                text = stringResource(R.string.task_abandon_direct) + "-",
                style = TextStyle(
                    color = ABANDON_LINK_COLOR,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 16.sp
                )
            )
        }

        Spacer(modifier = Modifier.height(32.dp))

        // The strings are resolved on each composition. Selection compares the displayed text, so
        // two reasons with identical translations would highlight together.
        val reasonRows = listOf(
            listOf(
                stringResource(R.string.task_abandon_reason_hard),
                stringResource(R.string.task_abandon_reason_state),
            ),
            listOf(
                stringResource(R.string.task_abandon_reason_time),
                stringResource(R.string.task_abandon_reason_simple),
            ),
        )
        reasonRows.forEach { row ->
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
            ) {
                // The cell width is the available width minus the 16 dp gap, halved. For example,
                // a 360 dp screen loses 32 dp to the column padding and 28 dp to this padding,
                // leaving 300 dp, so each cell is (300 − 16) / 2 = 142 dp and the two cells plus
                // the gap fill the row exactly.
                val cellW = (maxWidth - 16.dp) / 2
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { reason ->
                        val isSelected = selectedReason.value == reason
                        val bg = if (isSelected) ABANDON_BTN_SELECTED_BG else ABANDON_BTN_UNSELECTED_BG
                        val fg = if (isSelected) ABANDON_BTN_SELECTED_TEXT else ABANDON_BTN_UNSELECTED_TEXT
                        // The shadow is applied before clip and with clip = false, so it draws
                        // outside the pill. The later clip rounds the background and the ripple; a
                        // 50 dp radius on a 52 dp height gives fully round ends.
                        Box(
                            modifier = Modifier
                                .width(cellW)
                                .height(52.dp)
                                .then(
                                    if (isSelected) {
                                        Modifier.shadow(
                                            elevation = AbandonReasonSelectedShadowElevation,
                                            shape = RoundedCornerShape(50.dp),
                                            clip = false,
                                            // 使用 black_alpha12 作为阴影基色
                                            ambientColor = ColorPalette.black_alpha12,
                                            spotColor = ColorPalette.black_alpha12
                                        )
                                    } else {
                                        Modifier
                                    }
                                )
                                .clip(RoundedCornerShape(50.dp))
                                .background(color = bg)
                                .clickable(enabled = !abandoning) {
                                    // Both values are set. selectedReason keeps the highlight
                                    // after the queue is cleared on submit.
                                    selectedReason.value = reason
                                    pendingSubmitReason.value = reason
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The line height equals the font size, which keeps a single line
                            // centered in the 52 dp pill.
                            Text(
                                text = reason,
                                style = TextStyle(
                                    color = fg,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 16.sp
                                )
                            )
                        }
                    }
                }
            }
            // A spacer follows every row, including the last.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/*
 * Renders the body of the sheet shown on the home page when a task is completed. From top to
 * bottom it shows a success badge, a caption with the focus duration, a tappable "write feeling"
 * link and a "view tasks" button. Taps are not handled here: each one goes to the caller's
 * callback. The layout depends on the private size constants at the end of the file, and the gap
 * below the button adapts to the system navigation bar.
 */
package com.lorvoro.nook_client.page.home.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 「Task Completed」弹框内容 - 在主页 Task Completed 弹框中使用
 */
@Composable
fun TaskCompletionSheetContent(
    duration: String,
    onWriteFeelingClick: () -> Unit,
    onViewTasksClick: () -> Unit,
) {
    // A blank or whitespace-only duration, such as "  ", is shown as "-" so the caption never
    // contains an empty gap.
    val d = if (duration.isNotBlank()) duration else "-"
    // Reads the navigation bar's bottom inset so the space below the button can make up for it.
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Keeps the bottom gap plus the inset near 54dp without letting the gap drop below 30dp. A
    // 20dp inset gives 34dp, while a 48dp inset gives 6dp, which is then raised to 30dp.
    val spacerAfterButton = (54.dp - navigationBottom).coerceAtLeast(30.dp)
    // The padding and spacedBy arguments are all zero, so every vertical gap comes from the
    // explicit Spacers below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 0.dp, start = 0.dp, end = 0.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 48dp + 230dp = 278dp, the height the badge and the caption would need if they were
        // stacked without overlap.
        val titleBoxHeight = TASK_COMPLETION_TITLE_HEIGHT + TASK_COMPLETION_BADGE_SIZE
        // Taking away the 24dp overlap leaves a 254dp box, because the caption is pulled up over
        // the bottom of the badge.
        val titleBoxHeightShown = titleBoxHeight - TASK_COMPLETION_TITLE_OVERLAP
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(titleBoxHeightShown),
        ) {
            // Drawn first, so the caption that comes after it in the Box is painted on top where
            // the two overlap.
            Image(
                painter = painterResource(R.drawable.img_success_badge),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .size(TASK_COMPLETION_BADGE_SIZE),
                contentScale = ContentScale.Fit,
            )
            // The top padding is 230dp - 24dp = 206dp, so the caption takes up 206dp to 254dp.
            // That is 48dp, which is two lines at a 24sp line height.
            Text(
                text = "棒，为自己喝彩🎉\n你专注了 $d 完成此任务",
                style = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = TASK_COMPLETION_TITLE_COLOR,
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(
                        top = TASK_COMPLETION_BADGE_SIZE - TASK_COMPLETION_TITLE_OVERLAP,
                        start = 0.dp,
                        end = 0.dp,
                        bottom = 0.dp,
                    ),
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
        // Height and line height are both 26, so the single line fills the tap target. indication
        // = null turns off the press ripple.
        Text(
            text = stringResource(R.string.task_completion_write_feeling),
            style = TextStyle(
                fontSize = 12.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.Medium,
                color = TASK_COMPLETION_LINK_COLOR,
            ),
            modifier = Modifier
                .height(26.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onWriteFeelingClick,
                ),
        )

        Spacer(modifier = Modifier.height(16.dp))
        // A 22dp corner radius on a 44dp-tall button gives fully rounded ends.
        val buttonShape = RoundedCornerShape(22.dp)
        // The shadow comes before clip in the modifier chain, so the clip does not cut it off. The
        // border is drawn inside the rounded outline, and clicks have no visual indication.
        Surface(
            modifier = Modifier
                .width(154.dp)
                .height(44.dp)
                .shadow(
                    elevation = 14.dp,
                    shape = buttonShape,
                    ambientColor = Color.Black.copy(alpha = 0.12f),
                    spotColor = Color.Black.copy(alpha = 0.18f),
                )
                .border(width = 1.dp, color = Color.White.copy(alpha = 0.7f), shape = buttonShape)
                .clip(buttonShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onViewTasksClick,
                ),
            shape = buttonShape,
            color = TASK_COMPLETION_BTN_BG,
        ) {
            Text(
                text = stringResource(R.string.task_completion_view_tasks),
                style = TextStyle(
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = ColorPalette.textPrimary,
                    textAlign = TextAlign.Center,
                ),
                modifier = Modifier.padding(0.dp),
            )
        }

        // Provides the inset-adjusted bottom space worked out at the top of the function.
        Spacer(modifier = Modifier.height(spacerAfterButton))
    }
}

private val TASK_COMPLETION_TITLE_COLOR = ColorPalette.textPrimary
private val TASK_COMPLETION_LINK_COLOR = ColorPalette.theme
private val TASK_COMPLETION_BTN_BG = ColorPalette.squareGradientBottom
/**
 * Sets both the badge image size and the offset used to place the caption below it.
 */
private val TASK_COMPLETION_BADGE_SIZE = 230.dp
private val TASK_COMPLETION_TITLE_HEIGHT = 48.dp
/**
 * The amount by which the caption rises into the lower part of the badge. It also reduces the
 * height of the title box.
 */
private val TASK_COMPLETION_TITLE_OVERLAP = 24.dp
